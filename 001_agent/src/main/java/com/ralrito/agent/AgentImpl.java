/*
 * Runs the agent lifecycle on top of AgentCore. init signs the application in, creates the working
 * directory, then finds or registers this agent on the server. It also reads the subscription
 * settings and loads the agent's registered devices. startAsync then starts the core and a
 * periodic management-state monitor, whose events pause, resume or stop the agent, and stop, fatal
 * errors, deletion and failed token refresh all end in stopInternal, which reports the agent
 * offline. Calls must go init, startAsync, stop, guarded by mIsInitialized and mIsStarted.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventHelper;
import com.ralrito.agent.common.IPackageCacheManager;
import com.ralrito.client.Agent;
import com.ralrito.client.AgentStatus;
import com.ralrito.client.DeviceHardwareIdResolverType;
import com.ralrito.client.DeviceInfo;
import com.ralrito.client.DeviceInfoRequestResult;
import com.ralrito.client.DevicePlatformType;
import com.ralrito.client.IllegalOperationException;
import com.ralrito.client.RequestSetting;
import com.ralrito.client.ResourceAlreadyExistsException;
import com.ralrito.client.ResourceNotFoundException;
import com.ralrito.client.SecurityContext;
import com.ralrito.client.SecurityContext.AccessInfo;
import com.ralrito.client.SecurityContext.OnTokenRefreshedListener;
import com.ralrito.client.SecurityContext.SignInStatus;
import com.ralrito.client.SecurityContext.TokenRefreshedEventArgs;
import com.ralrito.client.ServerException;
import com.ralrito.client.SubscriptionManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

class AgentImpl extends AgentCore implements IAgent {
	/**
	 * 2 × 60 × 1000 = 120000, handed to the management-state monitor as its polling interval.
	 */
	private static final int AGENT_MANAGEMENT_STATE_MONITOR_INTERVAL = 2 * 60 * 1000;

	/**
	 * Set only as the last step of initInternal, so an exception anywhere during init leaves the
	 * agent uninitialized and init may be called again.
	 */
	private boolean mIsInitialized;

	/**
	 * Volatile because it is written from a pool task in startAsync and from stopInternal, which
	 * listener callbacks call outside the lock, and read through isStarted.
	 */
	private volatile boolean mIsStarted;

	// agent core version, passed in through the constructor
	private String mCoreVersion;

	private AgentManagementStateMonitor mAgentManagementStateMonitor;

	/**
	 * Kept after init so the token-refresh listener can sign the application in again with the
	 * same credentials.
	 */
	String mAppId, mAppSecret;

	private EventHelper<OnApplicationStartingListener, ApplicationStartingEventArgs> mApplicationStartingListeners;
	private EventHelper<OnApplicationStartedListener, ApplicationStartedEventArgs> mApplicationStartedListeners;
	EventHelper<OnApplicationStoppingListener, ApplicationStoppingEventArgs> mApplicationStoppingListeners;
	private EventHelper<OnApplicationStoppedListener, ApplicationStoppedEventArgs> mApplicationStoppedListeners;

	public AgentImpl(IAgentPlatformServices platformServices, String agentCoreVersion) {
		super(platformServices);
		if (agentCoreVersion == null) {
			throw new IllegalArgumentException("'agentCoreVersion' is not specified.");
		}

		this.mCoreVersion = agentCoreVersion;

		this.mApplicationStartingListeners = new EventHelper<OnApplicationStartingListener, ApplicationStartingEventArgs>();
		this.mApplicationStartedListeners = new EventHelper<OnApplicationStartedListener, ApplicationStartedEventArgs>();
		this.mApplicationStoppingListeners = new EventHelper<OnApplicationStoppingListener, ApplicationStoppingEventArgs>();
		this.mApplicationStoppedListeners = new EventHelper<OnApplicationStoppedListener, ApplicationStoppedEventArgs>();
	}

	@Override
	public void setLogger(LogProvider logProvider) {
		LoggerImpl.getLogger().addProvider(logProvider);
	}
	@Override
	public boolean isInitialized() {
		return this.mIsInitialized;
	}
	@Override
	public boolean isStarted() {
		return this.mIsStarted;
	}
	
	/**
	 * Each call builds a new manager over the current security context.
	 */
	private SubscriptionManager getSubscriptionManager() {
		return new SubscriptionManager(this.mSecurityContext);
	}

	private void updateCoreVersion() throws ServerException, ResourceNotFoundException, SecurityException,
			IOException {
		// The server is updated only when the found record's version differs from mCoreVersion,
		// ignoring case. The local record takes mCoreVersion after success or an
		// IllegalOperationException alike, so later comparisons in this process match.
		if (!mCoreVersion.equalsIgnoreCase(this.mInfo.getVersion())) {
			try {
				getDeviceManager().updateAgentVersion(mCoreVersion, this.mInfo.getId(), this.mInfo.getSecurityStamp(),
						this.mInfo.getSubscriptionId());
			} catch (IllegalOperationException e) {
				// IllegalOperationException此次忽略
				sendMessage(null, MessageType.Error, "Failed to update agent version. Will try it again next time.");
			}
			mInfo.setVersion(mCoreVersion);
		}
	}

	/**
	 * Lookup order is serial number, then hardware ID, and only when both are null the Ethernet
	 * and WLAN MAC addresses. A ResourceNotFoundException just leaves mInfo null, which leads to
	 * registration with the same identifiers.
	 */
	private void queryAgentInfo(String serialNumber, String agentHardwareId) throws ServerException,
			ResourceNotFoundException, SecurityException, IOException {
		// An agent record kept from an earlier init attempt is reused instead of being looked up
		// again.
		if (mInfo != null) {
			return;
		}
		try {
			if (serialNumber != null) {
				sendMessage(null, MessageType.Info, "Trying to query agent by serial number.");
				this.mInfo = getDeviceManager().getAgentBySerialNumber(serialNumber, this.mAppId);
			} else if (agentHardwareId != null) {
				sendMessage(null, MessageType.Info, "Trying to query agent by hardware Id.");
				this.mInfo = getDeviceManager().getAgentByHardwareId(agentHardwareId, this.mAppId);
			} else {
				sendMessage(null, MessageType.Info, "Trying to query agent by hardware information.");
				HardwareInfo info = this.mPlatformServices.getHardwareInfo();
				this.mInfo = getDeviceManager().getAgentByMacAddressId(info.getEthernetMacAddress(),
						info.getWLanMacAddress(), this.mAppId);
			}
		} catch (ResourceNotFoundException e) {
			// This exception could be ignored
		}
		if (this.mInfo != null) {
			sendMessage(null, MessageType.Info, "Found matching agent.");
			this.updateCoreVersion();
		} else {
			sendMessage(null, MessageType.Info,
					"No matching agent found. Assuming the agent has not been registered yet.");
			this.registerAgent(serialNumber, agentHardwareId);
		}
	}
	private void registerAgent(String serialNumber, String agentHardwareId) throws ServerException,
	SecurityException, IOException {
		sendMessage(null, MessageType.Info, "Registering the agent...");

		// The new record is built from the app ID, core version, current OS and Java runtime and
		// the platform's hardware info. It starts Offline and enabled, and mInfo is set only when
		// the server returns the created record.
		Agent appInfo = new Agent();
		appInfo.setSubscriptionId(this.mAppId);
		appInfo.setApplicationId(this.mAppId);
		appInfo.setVersion(mCoreVersion);
		appInfo.setStatus(AgentStatus.Offline);
		appInfo.setIsEnabled(true);

		OperatingSystemInfo osInfo = OperatingSystemInfo.getCurrent();
		appInfo.setOSFamily(osInfo.getFamily());
		appInfo.setOSName(osInfo.getName());
		appInfo.setOSArch(osInfo.getArch());
		appInfo.setOSVersion(osInfo.getVersion());
		JavaRuntimeInfo javaInfo = JavaRuntimeInfo.getCurrent();
		appInfo.setJavaVendor(javaInfo.getVendor());
		appInfo.setJavaVersion(javaInfo.getVersion());
		HardwareInfo hardwareInfo = mPlatformServices.getHardwareInfo();
		appInfo.setEthernetMacAddress(hardwareInfo.getEthernetMacAddress());
		appInfo.setWLanMacAddress(hardwareInfo.getWLanMacAddress());
		appInfo.setIPAddress(hardwareInfo.getIPAddress());
		appInfo.setName(hardwareInfo.getMachineName());

		appInfo.setSerialNumber(serialNumber);
		appInfo.setHardwareId(agentHardwareId);
		
		// On ResourceAlreadyExistsException no agent record comes back, so registration fails.
		try {
			this.mInfo = getDeviceManager().registerAgent(appInfo);
		} catch (ResourceAlreadyExistsException e) {
			throw new ServerException("Registering the agent failed: the agent has already been registered.");
		}
		
		sendMessage(null, MessageType.Info, "Registering the agent succeeded.");
	}
	private void ensureWorkingDir() throws IOException {
		// Creates missing parent directories too; an existing directory is not an error.
		Files.createDirectories(Paths.get(this.mPlatformServices.getApplicationWorkingDir()));
	}
	/**
	 * Sign-in happens here and its result is read from the context's AccessInfo; the remaining
	 * setup is delegated to initInternal under the same lock.
	 */
	@Override
	public synchronized void init(String serialNumber, String agentHardwareId, String appId, String appSecret)
			throws SecurityException, ResourceNotFoundException, ServerException, IOException, TimeoutException {
		// Blank values are rejected as well, since trim() turns "  " into length 0.
		if (appId == null || appId.trim().length() == 0) {
			throw new IllegalArgumentException("'appId' cannot be null or empty.");
		}
		if (appSecret == null || appSecret.trim().length() == 0) {
			throw new IllegalArgumentException("'appSecret' cannot be null or empty.");
		}
		if (this.mIsInitialized) {
			throw new IllegalStateException("Agent has already been initialized.");
		}
		
		this.mAppId = appId;
		this.mAppSecret = appSecret;
		this.mSecurityContext = SecurityContext.signInApplication(this.mAppId, this.mAppSecret);
		
		AccessInfo info = this.mSecurityContext.getAccessInfo();
		if (info.Status == SignInStatus.Failure) {
			throw new SecurityException(info.Message);
		} else if (info.Status == SignInStatus.Error) {
			// For Error, Message is compared against exception class names and mapped to
			// exceptions init declares. For example "java.net.UnknownHostException" becomes an
			// IOException, and any unlisted name becomes a RuntimeException.
			String exceptionName = info.Message;
			if ("java.net.UnknownHostException".equals(exceptionName)) {
				throw new IOException("Unable to connect to the authentication server.");
			} else if ("org.apache.http.conn.HttpHostConnectException".equals(exceptionName)) {
				throw new ServerException("Unable to connect to the authentication server.");
			} else if ("java.util.concurrent.TimeoutException".equals(exceptionName)) {
				throw new TimeoutException("Sign in timeout.");
			} else {
				throw new RuntimeException(info.Message);
			}
		}
		
		// Statuses other than Failure and Error reach initInternal, where verifyAccessToken checks
		// them again.
		this.initInternal(serialNumber, agentHardwareId);
	}
	
	/**
	 * Success passes, InvalidClient throws SecurityException and Failure throws ServerException;
	 * any other status continues without throwing. A refresh listener is then added to the
	 * context.
	 */
	private void verifyAccessToken() throws SecurityException, ServerException {
		AccessInfo info = this.mSecurityContext.getAccessInfo();
		if (info.Status == SignInStatus.Success) {
			// Do nothing!
		} else if (info.Status == SignInStatus.InvalidClient) {
			throw new SecurityException(info.Message);
		} else if (info.Status == SignInStatus.Failure) {
			throw new ServerException(info.Message);
		}

		// On a failed token refresh, sign in again with the application credentials
		this.mSecurityContext.addTokenRefreshedListener(this.mSecurityContext.new OnTokenRefreshedListener() {

			@Override
			public void onTokenRefreshed(TokenRefreshedEventArgs args) {
				// When a token refresh fails, a fresh sign-in with the stored app ID and secret is
				// tried. On success its tokens are copied into the existing context object, so
				// that object stays in use. Otherwise stopping listeners are told and the agent
				// stops with ERROR_BAD_NET_RESP.
				if (args.getStatus() != SignInStatus.Success) {
					SecurityContext newContext = SecurityContext.signInApplication(AgentImpl.this.mAppId,
							AgentImpl.this.mAppSecret);
					AccessInfo info = newContext.getAccessInfo();
					if (info.Status == SignInStatus.Success) {
						AgentImpl.this.mSecurityContext.update(info.AccessToken, info.RefreshToken);
					} else {
						AgentImpl.this.mApplicationStoppingListeners
								.fireEvent(new ApplicationStoppingEventArgs(
										"Failed to refresh the access token. Need application credentials."));
						AgentImpl.this.stopInternal(ExitCode.ERROR_BAD_NET_RESP);
					}
				}
			}

		});
	}
	/**
	 * Reads two settings of mInfo's subscription, so queryAgentInfo must have set mInfo first. A
	 * missing setting, whether null or ResourceNotFoundException, falls back to All platforms and
	 * the AsSerialNumber resolver.
	 */
	private void querySubscriptionSettings() throws ServerException, SecurityException, IOException {
		SubscriptionManager mgr = getSubscriptionManager();
		String tmp = null;
		try {
			tmp = mgr.getSubscriptionSettingValue("00000000-0000-0000-0000-000000000001", mInfo.getSubscriptionId());
		} catch (ResourceNotFoundException e) {
			// This could be ignored! Ignore silently.
		}
		if (tmp == null) {
			this.mInterestedDeviceTypes.add(DevicePlatformType.All);
		} else {
			// Text outside -128..127 or non-numeric text throws NumberFormatException. A value
			// equal to All's value adds only All. Otherwise each platform whose bits are all set
			// is added, so a value made by OR-ing Android's and iOS's values adds both.
			byte interestedDevicePlatforms = Byte.parseByte(tmp);
			if (interestedDevicePlatforms == DevicePlatformType.All.value()) {
				this.mInterestedDeviceTypes.add(DevicePlatformType.All);
			} else {
				if ((interestedDevicePlatforms & DevicePlatformType.Android.value()) == DevicePlatformType.Android
						.value()) {
					this.mInterestedDeviceTypes.add(DevicePlatformType.Android);
				}
				if ((interestedDevicePlatforms & DevicePlatformType.eLinux.value()) == DevicePlatformType.eLinux
						.value()) {
					this.mInterestedDeviceTypes.add(DevicePlatformType.eLinux);
				}
				if ((interestedDevicePlatforms & DevicePlatformType.iOS.value()) == DevicePlatformType.iOS.value()) {
					this.mInterestedDeviceTypes.add(DevicePlatformType.iOS);
				}
				if ((interestedDevicePlatforms & DevicePlatformType.Linux.value()) == DevicePlatformType.Linux
						.value()) {
					this.mInterestedDeviceTypes.add(DevicePlatformType.Linux);
				}
				if ((interestedDevicePlatforms & DevicePlatformType.Windows.value()) == DevicePlatformType.Windows
						.value()) {
					this.mInterestedDeviceTypes.add(DevicePlatformType.Windows);
				}
				if ((interestedDevicePlatforms & DevicePlatformType.WindowsCE.value()) == DevicePlatformType.WindowsCE
						.value()) {
					this.mInterestedDeviceTypes.add(DevicePlatformType.WindowsCE);
				}
			}
		}

		// Reset so that a missing second setting is not mistaken for the first setting's value.
		tmp = null;
		try {
			tmp = mgr.getSubscriptionSettingValue(
					"00000000-0000-0000-0000-000000000000",
					mInfo.getSubscriptionId());
		} catch (ResourceNotFoundException e) {
			// This could be ignored! Ignore silently.
		}
		if (tmp == null) {
			this.mHardwareIdResolverType = DeviceHardwareIdResolverType.AsSerialNumber;
		} else {
			// Parsed as a decimal byte in the same way and mapped by fromByte.
			this.mHardwareIdResolverType = DeviceHardwareIdResolverType.fromByte(Byte.parseByte(tmp));
		}
	}

	private void initInternal(String serialNumber, String agentHardwareId) throws SecurityException,
			ResourceNotFoundException, ServerException, IOException {
		// Order matters: the token is checked before any server call, and queryAgentInfo must set
		// mInfo before the settings and device queries, which use its ID and subscription ID.
		this.ensureWorkingDir();
		
		this.verifyAccessToken();

		this.queryAgentInfo(serialNumber, agentHardwareId);

		this.querySubscriptionSettings();
		RequestSetting requestSetting = new RequestSetting();
		// Page 1 with PageSize Integer.MAX_VALUE asks for every registered device in a single
		// page.
		requestSetting.Page = 1;
		requestSetting.PageSize = Integer.MAX_VALUE;
		DeviceInfoRequestResult requestResult = this.getDeviceManager().getRegisteredDevicesOfAgent(this.mInfo.getId(),
				this.mInfo.getSubscriptionId(), requestSetting);
		if (requestResult != null) {
			if (requestResult.getData() != null && requestResult.getData().length > 0) {
				for (DeviceInfo device : requestResult.getData()) {
					// Devices are keyed by lower-cased hardware ID, so IDs differing only in case
					// share one entry and the last one read wins.
					this.mDevices.put(device.getHardwareId().toLowerCase(), device);
				}
			}
		}
		
		// The server is told the agent is Ready before the initialized flag is set.
		this.getDeviceManager().sendAgentConnectionStateChangedEvent(AgentStatus.Ready,
				this.mInfo.getId(), this.mInfo
						.getSubscriptionId());
		this.mIsInitialized = true;
	}
	/**
	 * Requires a completed init and no current start. Starting listeners run synchronously on the
	 * caller's thread, then the monitor and core start, and a second pool task fires the started
	 * event.
	 */
	@Override
	public synchronized void startAsync() {
		if (!this.isInitialized()) {
			throw new IllegalStateException("Agent has not been initialized.");
		}
		if (isStarted()) {
			throw new IllegalStateException("Agent has already been started.");
		}
		this.mApplicationStartingListeners.fireEvent(new ApplicationStartingEventArgs());
		// The monitor is created and subscribed only on the first start. A later start reuses it
		// without subscribing again, and starts it again.
		if (this.mAgentManagementStateMonitor == null) {
			this.mAgentManagementStateMonitor = new AgentManagementStateMonitor(this,
					AgentImpl.AGENT_MANAGEMENT_STATE_MONITOR_INTERVAL);
			this.mAgentManagementStateMonitor.addOnActionerMessageListener(this);
			this.subscribeAgentManagementStateChangedEvent();
		}
		// The monitor starts on a pool thread and counts mCountDownLatch down once its start call
		// returns.
		this.mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mAgentManagementStateMonitor.start();
				mCountDownLatch.countDown();
			}
		});

		super.startCoreAsync();
		
		this.mThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// The started event and mIsStarted = true wait for the latch, so until then
					// isStarted() is false and stop() throws. An interrupt is printed and the wait
					// abandoned, yet the event still fires.
					mCountDownLatch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mApplicationStartedListeners.fireEvent(new ApplicationStartedEventArgs());
				mIsStarted = true;

				// An agent disabled on the server is paused right after starting; the monitor's
				// later Enabled event resumes it.
				if (!mInfo.isEnabled()) {
					sendMessage(null, MessageType.Info, "Agent has been disabled. Will continue after being enabled.");
					pause();
				}
			}

		});
	}
	private void subscribeAgentManagementStateChangedEvent() {
		this.mAgentManagementStateMonitor.addAgentManagementStateChangedListener(new OnManagementStateChangedListener() {
			@Override
			public void onStateChanged(ManagementStateChangedEventArgs eventArgs) {
				// Enabled and Disabled update mInfo's flag before resuming or pausing; the monitor
				// compares the server value against that flag, so each change is reported once.
				// Deleted fires the stopping event and stops with ERROR_DEV_NOT_EXIST.
				if (eventArgs.getState() == ManagementState.Enabled) {
					mInfo.setIsEnabled(true);
					sendMessage(null, MessageType.Info, "Agent has been enabled. Resuming...");
					resume();
				} else if (eventArgs.getState() == ManagementState.Disabled) {
					mInfo.setIsEnabled(false);
					sendMessage(null, MessageType.Info, "Agent has been disabled. Pausing... Will continue after being enabled.");
					pause();
				} else if (eventArgs.getState() == ManagementState.Deleted) {
					sendMessage(null, MessageType.Info, "Agent has been deleted. Stopping...");
					mApplicationStoppingListeners.fireEvent(new ApplicationStoppingEventArgs("Agent has been deleted."));
					stopInternal(ExitCode.ERROR_DEV_NOT_EXIST);
				}
			}
		});
	}

	/**
	 * Stopping listeners get the reason prefixed with "Fatal Error: " before the agent stops with
	 * the given exit code.
	 */
	@Override
	protected void onFatalError(String reason, int exitCode) {
		this.mApplicationStoppingListeners.fireEvent(new ApplicationStoppingEventArgs("Fatal Error: " + reason));
		this.stopInternal(exitCode);
	}
	/**
	 * Only a started agent can be stopped. Listeners get the stopping event with reason
	 * "Explicitly requested." before stopInternal runs with ERROR_SUCCESS.
	 */
	@Override
	public synchronized void stop() {
		if (this.mIsInitialized == false) {
			throw new IllegalStateException("Agent has not been initialized.");
		}
		if (this.mIsStarted == false) {
			throw new IllegalStateException("Agent has not been started.");
		}

		this.mApplicationStoppingListeners.fireEvent(new ApplicationStoppingEventArgs("Explicitly requested."));
		this.stopInternal(ExitCode.ERROR_SUCCESS);
	}
	/**
	 * Not synchronized, so it also runs from listener callbacks. The core stops first, then the
	 * monitor, and the server is told the agent is Offline, with any failure only printed. The
	 * stopped event carries the exit code.
	 */
	final void stopInternal(int exitCode) {
		super.stopCore();
		if (this.mAgentManagementStateMonitor != null) {
			this.mAgentManagementStateMonitor.stop();
		}
		try {
			getDeviceManager().sendAgentConnectionStateChangedEvent(
					AgentStatus.Offline, this.mInfo.getId(),
					this.mInfo.getSubscriptionId());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		this.mIsStarted = false;
		this.mApplicationStoppedListeners.fireEvent(new ApplicationStoppedEventArgs(exitCode));
	}
	/**
	 * Listeners can be added only after init, so to receive the starting event they must be added
	 * between init and startAsync.
	 */
	@Override
	public synchronized void addOnApplicationStartingListener(OnApplicationStartingListener listener) {
		if (isInitialized() == false) {
			throw new IllegalStateException("Agent has not been initialized.");
		}
		this.mApplicationStartingListeners.addListener(listener);
	}
	@Override
	public synchronized void addOnApplicationStartedListener(OnApplicationStartedListener listener) {
		if (isInitialized() == false) {
			throw new IllegalStateException("Agent has not been initialized.");
		}
		this.mApplicationStartedListeners.addListener(listener);
	}
	@Override
	public synchronized void addOnApplicationStoppingListener(OnApplicationStoppingListener listener) {
		if (this.isInitialized() == false) {
			throw new IllegalStateException("Agent has not been initialized.");
		}
		this.mApplicationStoppingListeners.addListener(listener);
	}
	@Override
	public synchronized void addOnApplicationStoppedListener(OnApplicationStoppedListener listener) {
		if (this.isInitialized() == false) {
			throw new IllegalStateException("Agent has not been initialized.");
		}
		this.mApplicationStoppedListeners.addListener(listener);
	}
	/**
	 * One daemon thread, so messages reach the server in order and never keep the process alive.
	 */
	private final ExecutorService mMessageReporter = Executors.newSingleThreadExecutor(r -> {
		// Threads are created as daemons so pending reports never keep the JVM running.
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});
	/**
	 * Copies mInfo to a local so the queued task uses the record current at call time. Before
	 * sign-in and agent lookup have set both fields, the message is dropped without a report.
	 * Reports run one at a time on mMessageReporter.
	 */
	@Override
	protected void reportAgentMessageToServerAsync(String deviceId, String deviceHardwareId, MessageType messageType, String message) {
		final Agent info = this.mInfo;
		if (info == null || this.mSecurityContext == null) {
			return;
		}
		mMessageReporter.execute(() -> {
			try {
				getDeviceManager().reportAgentMessage(info.getId(), info.getSubscriptionId(), deviceId, deviceHardwareId,
						messageType.toString(), message);
			} catch (Exception e) {
				// Ignored: reporting a failure here would call sendMessage again.
			}
		});
	}
	/**
	 * Requires a completed init; the manager itself comes from the platform services.
	 */
	@Override
	public IPackageCacheManager createPackageCacheManager() {
		if (!this.isInitialized()) {
			throw new IllegalStateException("Agent has not been initialized.");
		}
		return this.mPlatformServices.createPackageCacheManager();
	}
}
