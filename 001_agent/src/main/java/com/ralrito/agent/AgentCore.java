/*
 * Runs the core of a device agent. It keeps registered devices in mDevices keyed by lowercased
 * hardware id, and connected devices and running task executors in maps keyed by lowercased server
 * device id. startCoreAsync builds four background workers (heartbeat, connection-state monitor,
 * management-state monitor, task poller), subscribes to their events and runs each on the cached
 * thread pool. Worker messages come back through onMessage into sendMessage, which fires
 * application listeners and hands the text to the subclass for server reporting. Connection events
 * register or report devices, management events enable, disable or delete them, and received tasks
 * get one executor per device. pause, resume and stopCore share mLock; mInfo and mSecurityContext
 * are not assigned here, yet most server calls read them.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.EventHelper;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.common.TargetDevice;
import com.ralrito.agent.extension.AutoExpiringActionRefreshToken;
import com.ralrito.agent.extension.IHostInfo;
import com.ralrito.agent.extension.IJobPackage;
import com.ralrito.agent.extension.ITestExecutionToken;
import com.ralrito.agent.extension.JobPackage;
import com.ralrito.agent.task.GenUtil;
import com.ralrito.agent.task.TaskType;
import com.ralrito.client.Agent;
import com.ralrito.client.Device;
import com.ralrito.client.DeviceHardwareIdResolverType;
import com.ralrito.client.DeviceInfo;
import com.ralrito.client.DeviceManager;
import com.ralrito.client.DevicePlatformType;
import com.ralrito.client.DeviceStatus;
import com.ralrito.client.DeviceTask;
import com.ralrito.client.DeviceTaskResult;
import com.ralrito.client.PackageManager;
import com.ralrito.client.PackageRequestResult;
import com.ralrito.client.RequestFilter;
import com.ralrito.client.RequestSetting;
import com.ralrito.client.ResourceNotFoundException;
import com.ralrito.client.ResultLevel;
import com.ralrito.client.SecurityContext;
import com.ralrito.client.ServerException;
import com.ralrito.client.TestExecutionToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class AgentCore implements OnActionerMessageListener, IDeviceTaskExecutorPlatformServices {
	private static final int TASK_POLLING_INTERVAL = 10000;
	private static final int DEVICE_CONNECTION_STATE_MONITOR_INTERVAL = 10000;
	private static final int DEVICE_MANAGEMENT_STATE_MONITOR_INTERVAL = 120000;
	private static final int HEARTBEAT_INTERVAL = 90000;

	/**
	 * Source of application directories and host information; the constructor rejects null, so
	 * later code dereferences it without checks.
	 */
	protected IAgentPlatformServices mPlatformServices;
	protected SecurityContext mSecurityContext;
	protected Agent mInfo;
	protected ArrayList<DevicePlatformType> mInterestedDeviceTypes;
	protected DeviceHardwareIdResolverType mHardwareIdResolverType;
	/**
	 * Each of the four worker runnables in startCoreAsync counts this down once, after that
	 * worker's start() call returns; the count begins at 5.
	 */
	protected CountDownLatch mCountDownLatch = new CountDownLatch(5);
	/**
	 * Serializes pause, resume and stopCore so worker fields are not paused, resumed or nulled at
	 * the same time.
	 */
	private Object mLock = new Object();

	private HeartbeatSender mHeartbeatSender;
	private DeviceConnectionStateMonitor mDeviceConnectionStateMonitor;
	private DeviceManagementStateMonitor mDeviceManagementStateMonitor;
	private DeviceTaskPoller mDeviceTaskPoller;

	private EventHelper<OnApplicationMessageListener, ApplicationMessageEventArgs> mMessageListeners;

	/**
	 * Registered devices keyed by lowercased hardware id; getDevice searches the values by server
	 * id instead.
	 */
	ConcurrentHashMap<String, DeviceInfo> mDevices;
	/**
	 * Connected devices keyed by lowercased server device id, filled by onDeviceConnected and
	 * emptied on disconnect, delete or stop.
	 */
	ConcurrentHashMap<String, TargetDevice> mConnectedDevices;
	/**
	 * Device ids whose connection events are ignored for a while; a list rather than a set, so
	 * repeated suppressions add duplicate entries.
	 */
	CopyOnWriteArrayList<String> mConnectionStateMonitorSuppressedDevices;
	/**
	 * At most one executor per lowercased device id; scheduleTask aborts the current one before
	 * putting a new one.
	 */
	ConcurrentHashMap<String, DeviceTaskExecutor> mDeviceTaskExecutors;
	protected Executor mThreadPool;

	/**
	 * Base token map that scheduleTask copies for each task before adding per-task entries.
	 */
	private final HashMap<String, String> mSystemTokens;

	public AgentCore(IAgentPlatformServices platformServices) {
		mInterestedDeviceTypes = new ArrayList<DevicePlatformType>();
		// The pool is created before the argument check, so a null argument still throws
		// IllegalArgumentException after this line runs.
		mThreadPool = Executors.newCachedThreadPool();
		if (platformServices == null) {
			throw new IllegalArgumentException("'platformServices' cannot be null.");
		}

		mPlatformServices = platformServices;
		mDevices = new ConcurrentHashMap<String, DeviceInfo>();
		mConnectedDevices = new ConcurrentHashMap<String, TargetDevice>();
		mConnectionStateMonitorSuppressedDevices = new CopyOnWriteArrayList<String>();
		mDeviceTaskExecutors = new ConcurrentHashMap<String, DeviceTaskExecutor>();
		mMessageListeners = new EventHelper<OnApplicationMessageListener, ApplicationMessageEventArgs>();
		mSystemTokens = new HashMap<String, String>();
	}

	/**
	 * Any listener event must be an ActionerMessageEventArgs; with assertions off, another type
	 * fails at the cast with ClassCastException.
	 */
	@Override
	public void onEvent(EventArgs eventArg) {
		assert(eventArg instanceof ActionerMessageEventArgs);
		onMessage((ActionerMessageEventArgs)eventArg);
	}

	@Override
	public void onMessage(ActionerMessageEventArgs eventArg) {
		// A Fatal message is reported as Fatal first, so listeners and the server see it before
		// onFatalError runs with the generic code.
		if (eventArg.getType() == MessageType.Fatal) {
			sendMessage(
					eventArg.getDeviceId(),
					MessageType.Fatal,
					"Error occurred in %s. Error: %s",
					eventArg.getSender().getName(),
					eventArg.getMessage());
			onFatalError(eventArg.getMessage(), ExitCode.ERROR_UNKNOWN);
		} else if (eventArg.getType() == MessageType.Error) {
			// If sending the heartbeat keeps failing, exit the agent process.
			if (eventArg.getSender() == mHeartbeatSender) {
				if (mConsequentiveFailures > MAX_FAILURE) {
					String message = new StringBuilder("Failed to send heartbeat for ").append(MAX_FAILURE).append(" times.").toString();
					sendMessage(
							eventArg.getDeviceId(),
							MessageType.Fatal,
							message);
					onFatalError(message, ExitCode.ERROR_BAD_NET_RESP);
					// Returning here skips the ordinary error report, because the Fatal report was
					// already sent.
					return;
				} else {
					mConsequentiveFailures++;
				}
			}

			// The stack trace goes to standard output when there is one; otherwise a note names
			// the sender.
			if (eventArg.getException() == null) {
				System.out.println(new StringBuilder("Error occurred in ").
						append(eventArg.getSender().getName()).
						append(". But the excption is null.").toString());
			} else {
				eventArg.getException().printStackTrace(System.out);
			}
	
			sendMessage(
					eventArg.getDeviceId(),
					MessageType.Error,
					"Error occurred in %s. Error: %s Exception: %s",
					eventArg.getSender().getName(),
					eventArg.getMessage(),
					eventArg.getException() == null || eventArg.getException().getMessage() == null ?
							"N/A" : 
							new StringBuilder(eventArg.getException().getClass().getName()).append(" - ").append(eventArg.getException().getMessage()).toString());
		} else {
			// If send heartbeat successfully, reset the failure count.
			if (eventArg.getSender() == mHeartbeatSender) {
				mConsequentiveFailures = 0;
			}

			sendMessage(
					eventArg.getDeviceId(),
					eventArg.getType(),
					eventArg.getMessage());
		}
	}

	public void addOnApplicationMessageListener(OnApplicationMessageListener listener) {
		mMessageListeners.addListener(listener);
	}

	/**
	 * Implemented by the subclass to deliver a message to the server; deviceId is null for
	 * agent-level messages or for hardware ids not in mDevices.
	 */
	protected abstract void reportAgentMessageToServerAsync(
			String deviceId,
			String deviceHardwareId,
			MessageType messageType,
			String message);

	protected void sendMessage(
			String deviceHardwareId,
			MessageType messageType,
			String message) {

				// The server id is found by looking up the hardware id lowercased in mDevices; a
				// null hardware id marks an agent-level message and keeps deviceId null.
				String deviceId = null;
				if (deviceHardwareId != null) {
					DeviceInfo info = mDevices.get(deviceHardwareId.toLowerCase());
					if (info != null) {
						deviceId = info.getId();
					} else {
						// This is very strange and shouldn't happen.
						// But we just ignore it for now.
						assert false;
					}
				}

				// Listeners are fired synchronously on the caller's thread and receive the
				// hardware id, not the server id.
				mMessageListeners.fireEvent(new ApplicationMessageEventArgs(
						deviceHardwareId,
						messageType,
						message));

				reportAgentMessageToServerAsync(deviceId, deviceHardwareId, messageType, message);
	}

	protected void sendMessage(
			String deviceHardwareId,
			MessageType messageType,
			String format,
			Object... args)
	{
		// All args go through String.format, so a format string needs one specifier per argument
		// to come out as intended.
		sendMessage(deviceHardwareId, messageType, String.format(format, args));
	}

	/**
	 * Returns the application directory provided by the platform services.
	 */
	public String getApplicationRoot() {
		return mPlatformServices.getApplicationDir();
	}

	public DeviceManager getDeviceManager() {
		// A new DeviceManager is built on each call from the current security context, so every
		// server call uses whatever context is set at that moment.
		return new DeviceManager(mSecurityContext);
	}

	public IAgentPlatformServices getPlatformServices() {
		return mPlatformServices;
	}

	public Agent getAgentInfo() {
		return mInfo;
	}

	public String getSubscriptionId() {
		// Throws NullPointerException if mInfo has not been set yet.
		return mInfo.getSubscriptionId();
	}

	@Override
	public Executor getExecutor() {
		return mThreadPool;
	}

	public Iterator<TargetDevice> getConnectedDevices() {
		// Backed by the concurrent map, so the iterator sees a weakly consistent view while
		// devices connect or disconnect.
		return mConnectedDevices.values().iterator();
	}

	public Iterator<DeviceInfo> getDevices() {
		return mDevices.values().iterator();
	}

	public DeviceInfo getDevice(String deviceId) {
		// Both null and empty ids are rejected, though the message names only null.
		if (deviceId == null || deviceId.length() == 0)
			throw new IllegalArgumentException("'deviceId' cannot be null.");

		// A linear scan, because mDevices is keyed by hardware id while callers pass the server
		// id; the compare ignores case, so "ABC" finds "abc".
		for (DeviceInfo device : mDevices.values()) {
			if (device.getId().compareToIgnoreCase(deviceId) == 0)
				return device;
		}

		return null;
	}

	private int mConsequentiveFailures = 0;
	/**
	 * Threshold for the heartbeat failure count checked in onMessage; the check uses a strict
	 * greater-than.
	 */
	private static int MAX_FAILURE = 5;

	// No '\n' at the end of string
	private String formatDeviceInfo(DeviceInfo device, Integer index) {
		// The block starts with a line separator and has none after its closing rule, so blocks
		// can be appended one after another; index 2 gives the header "Device #2", and a null
		// index gives an unnumbered header.
		StringBuilder sb = new StringBuilder();
		sb.append(System.lineSeparator());
		if (index == null) {
			sb.append(String.format("================ Device ================"));
		} else {
			sb.append(String.format("============== Device #%d ==============", index));	
		}

		sb.append(System.lineSeparator());
		sb.append(String.format("Id: %s", device.getId()));
		sb.append(System.lineSeparator());
		sb.append(String.format("Hardware Id: %s", device.getHardwareId()));
		sb.append(System.lineSeparator());
		sb.append(String.format("Name: %s", device.getName()));
		sb.append(System.lineSeparator());
		sb.append(String.format("Enabled: %s", device.isEnabled()));
		sb.append(System.lineSeparator());
		sb.append(String.format("Model: %s", device.getModel()));
		sb.append(System.lineSeparator());
		sb.append(String.format("OS Family: %s", device.getOSFamily()));
		sb.append(System.lineSeparator());
		sb.append(String.format("OS Name: %s", device.getOSName()));
		sb.append(System.lineSeparator());
		sb.append(String.format("OS Version: %s", device.getOSVersion()));
		sb.append(System.lineSeparator());
		sb.append(String.format("======================================"));

		return sb.toString();
	}

	/**
	 * Start up the agent core.
	 */
	protected void startCoreAsync() {
		// The summary numbers devices from 1 in the map's iteration order and goes out as an
		// agent-level Info message.
		if (!mDevices.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%d device(s) registered with the agent.", mDevices.size()));
			int index = 1;
			for (DeviceInfo device : mDevices.values()) {
				sb.append(formatDeviceInfo(device, index));
				index++;
			}
			sendMessage(null, MessageType.Info, sb.toString());
		} else {
			sendMessage(null, MessageType.Info, "No device registered with the agent.");
		}

		// Use a dedicated thread to send heartbeat
		mHeartbeatSender = new HeartbeatSender(this, HEARTBEAT_INTERVAL);
		// Each worker registers this as its message listener, and the event subscription comes
		// before the pool runs start(), so events raised once the worker runs reach the handlers.
		mHeartbeatSender.addOnActionerMessageListener(this);
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mHeartbeatSender.start();
				mCountDownLatch.countDown();
			}
		});
		
		// Use a dedicated thread to monitor device connection state change
		mDeviceConnectionStateMonitor = new DeviceConnectionStateMonitor(
				this,
				mInterestedDeviceTypes,
				mHardwareIdResolverType,
				DEVICE_CONNECTION_STATE_MONITOR_INTERVAL);
		mDeviceConnectionStateMonitor.addOnActionerMessageListener(this);
		subscribeDeviceConnectionStateChangedEvent();
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mDeviceConnectionStateMonitor.start();
				mCountDownLatch.countDown();
			}
		});

		// The management monitor gets no hardware-id resolver or device-type list; it works from
		// server device ids, as its handler's getDevice call shows.
		mDeviceManagementStateMonitor = new DeviceManagementStateMonitor(
				this,
				DEVICE_MANAGEMENT_STATE_MONITOR_INTERVAL);
		mDeviceManagementStateMonitor.addOnActionerMessageListener(this);
		subscribeDeviceManagementStateChangedEvent();
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mDeviceManagementStateMonitor.start();
				mCountDownLatch.countDown();
			}
		});

		mDeviceTaskPoller = new DeviceTaskPoller(this, TASK_POLLING_INTERVAL);
		mDeviceTaskPoller.addOnActionerMessageListener(this);
		subscribeDeviceTaskRecevicedEvent();
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mDeviceTaskPoller.start();
				mCountDownLatch.countDown();
			}
		});
	}

	private void subscribeDeviceConnectionStateChangedEvent() {
		mDeviceConnectionStateMonitor.addDeviceStateChangedListener(
				new OnDeviceConnectionStateChangedListener() {

					@Override
					public void onDeviceStateChanged(DeviceConnectionStateChangedEventArgs eventArgs) {
						// The device's hardware id is lowercased for every lookup, since mDevices
						// keys are lowercased on insert.
						DeviceConnectionState state = eventArgs.getNewState();
						String deviceHardwareId = eventArgs.getDevice().getHardwareId();
						if (mDevices.containsKey(deviceHardwareId.toLowerCase())) {
							DeviceInfo info = mDevices.get(deviceHardwareId.toLowerCase());
							// The suppression list is checked with the lowercased server id, not
							// the hardware id.
							String deviceId = info.getId().toLowerCase();

							if (mConnectionStateMonitorSuppressedDevices.contains(deviceId)) {
								sendMessage(deviceHardwareId, MessageType.Info, "Device connected state monitor has been suppressed. Event ignored.");

								// While suppressed, keep the default disconnection from happening.
								if (state == DeviceConnectionState.Disconnected) {
									eventArgs.preventDefault();
								}
							} else {
								// Only Ready and Disconnected act; other states fall through to
								// default and change nothing. A false return from a handler means
								// the server report failed, and preventDefault is called on the
								// event.
								switch (state) {
								case Ready:
									if (!onDeviceConnected(eventArgs.getDevice())) {
										eventArgs.preventDefault();
									} else {
										sendMessage(deviceHardwareId, MessageType.Info, "Device is now connected.");
									}
									break;
								case Disconnected:
									if (!onDeviceDisconnected(eventArgs.getDevice())) {
										eventArgs.preventDefault();
									} else {
										sendMessage(deviceHardwareId, MessageType.Info, "Device is now disconnected.");
									}
									break;
								default:
									break;
								}
							}
						} else {
							// We received a PlugIn event for a new device. Register it with server.
							sendMessage(deviceHardwareId, MessageType.Info, "Registering device %s to server...", deviceHardwareId);
							// An unseen hardware id is registered with the server first. The
							// stored key is the hardware id the server returned, lowercased, and
							// connection is then reported with its result ignored.
							DeviceInfo info = registerDevice(eventArgs.getDevice());
							if (info != null) {
								mDevices.put(info.getHardwareId().toLowerCase(), info);
								onDeviceConnected(eventArgs.getDevice());
							} else {
								// A failed registration leaves the device out of mDevices, so a
								// later event for the same hardware id tries registering again.
								eventArgs.preventDefault();
							}
						}
					}
				});
	}

	private boolean onDeviceDisconnected(TargetDevice device) {
		String deviceHardwareId = device.getHardwareId();
		// An unregistered device returns true with no server call and no map change.
		if (mDevices.containsKey(deviceHardwareId.toLowerCase())) {
			DeviceInfo info = mDevices.get(deviceHardwareId.toLowerCase());
			String deviceId = info.getId().toLowerCase();

			// The Offline report comes before any local change; if it throws, the device stays in
			// mConnectedDevices, its executor keeps running, and false is returned.
			try {
				getDeviceManager().sendDeviceConnectionStateChangedEvent(
						DeviceStatus.Offline,
						info.getId(),
						mInfo.getId(),
						mInfo.getSubscriptionId());

				sendMessage(deviceHardwareId, MessageType.Info, "Sending 'Offline' state of device to server succeeded.");
			} catch (ServerException | SecurityException | IOException e) {
				e.printStackTrace();
				sendMessage(deviceHardwareId, MessageType.Error, "Sending 'Offline' state of device to server failed.");
				return false;
			}

			assert(mConnectedDevices.containsKey(deviceId));
			if (mConnectedDevices.containsKey(deviceId)) {
				mConnectedDevices.remove(deviceId);
			}

			sendMessage(deviceHardwareId, MessageType.Info, "Aborting task execution...");
			// The running task, if any, is aborted only after the device leaves the connected map;
			// this call blocks for up to 120 seconds.
			abortDeviceTask(deviceId);
		}

		return true;
	}

	private boolean onDeviceConnected(TargetDevice device) {
		String deviceHardwareId = device.getHardwareId();
		if (mDevices.containsKey(deviceHardwareId.toLowerCase())) {
			DeviceInfo info = mDevices.get(deviceHardwareId.toLowerCase());
			String deviceId = info.getId().toLowerCase();

			try {
				// Ready is reported before the device is recorded as connected; if the report
				// fails, false is returned and nothing is stored.
				getDeviceManager().sendDeviceConnectionStateChangedEvent(
						DeviceStatus.Ready,
						info.getId(),
						mInfo.getId(),
						mInfo.getSubscriptionId());

				sendMessage(deviceHardwareId, MessageType.Info, "Sending 'Ready' state of device to server succeeded.");
			} catch (ServerException | SecurityException | IOException e) {
				sendMessage(deviceHardwareId, MessageType.Error, "Sending 'Ready' state of device to server failed.");
				return false;
			}

			assert(!mConnectedDevices.containsKey(deviceId));
			// The TargetDevice is given the lowercased server id, and putIfAbsent keeps any entry
			// already held under that id.
			device.setId(deviceId);
			mConnectedDevices.putIfAbsent(deviceId, device);
			// A disabled device is still recorded as connected; only an Info message notes its
			// state.
			if (!info.isEnabled()) {
				sendMessage(deviceHardwareId, MessageType.Info, "Device %s is not enabled.", device.getHardwareId());
			}
		}

		return true;
	}

	private void subscribeDeviceManagementStateChangedEvent() {
		mDeviceManagementStateMonitor.addDeviceManagementStateChangedListener(
				new OnManagementStateChangedListener() {

					@Override
					public void onStateChanged(ManagementStateChangedEventArgs eventArgs) {
						// Events carry the server device id, so getDevice's case-insensitive scan
						// resolves them; the enabled flag is updated before the matching handler
						// runs.
						DeviceInfo info = getDevice(eventArgs.getId());
						if (eventArgs.getState() == ManagementState.Enabled) {
							info.setIsEnabled(true);
							onDeviceEnabled(info);
						} else if (eventArgs.getState() == ManagementState.Disabled) {
							info.setIsEnabled(false);
							onDeviceDisabled(info);
						} else if (eventArgs.getState() == ManagementState.Deleted) {
							// Deletion also clears the enabled flag before removing the device.
							info.setIsEnabled(false);
							onDeviceDeleted(info);
						}
					}
				});
	}

	private void onDeviceEnabled(DeviceInfo device) {
		sendMessage(device.getHardwareId(), MessageType.Info, "Device is enabled.");
	}

	private void onDeviceDisabled(DeviceInfo device) {
		// Disabling aborts the running task but keeps the device registered and connected.
		String deviceId = device.getId().toLowerCase();
		sendMessage(device.getHardwareId(), MessageType.Info, "Device is disabled. Aborting task execution...");
		abortDeviceTask(deviceId);
	}

	private void onDeviceDeleted(DeviceInfo device) {
		sendMessage(device.getHardwareId(), MessageType.Info, "Device is deleted. Aborting task execution...");

		String deviceId = device.getId().toLowerCase();
		String deviceHardwareId = device.getHardwareId().toLowerCase();
		// The task is aborted before removal from mDevices because abortDeviceTask finds the
		// device through getDevice; removing it first would end the abort with "Unknown device"
		// and leave the executor running.
		abortDeviceTask(deviceId);
		if (mDevices.containsKey(deviceHardwareId))
			mDevices.remove(deviceHardwareId);
		else
			assert(false);

		// The connected entry is removed only if present, since a deleted device may never have
		// connected.
		if (mConnectedDevices.containsKey(deviceId))
			mConnectedDevices.remove(deviceId);
	}

	private void subscribeDeviceTaskRecevicedEvent() {
		mDeviceTaskPoller.addOnTaskRecevicedListener(
				new OnTaskReceivedListener() {

					@Override
					public void onTaskReceived(TaskReceivedEventArgs eventArgs) {
						// Runs scheduleTask on the poller's event thread, so a long abort inside
						// scheduleTask delays the handling of later tasks.
						scheduleTask(eventArgs.getTask());
					}
				});
	}

	private boolean abortDeviceTask(String deviceId) {
		boolean result = true;
		// An unknown device id returns false without touching any executor.
		DeviceInfo device = getDevice(deviceId);
		if (device == null) {
			sendMessage(null, MessageType.Error, "Unknown device '%s'.", deviceId);
			return false;
		}

		if (mDeviceTaskExecutors.containsKey(deviceId)) {
			DeviceTaskExecutor executor = mDeviceTaskExecutors.get(deviceId);
			// Abort is requested, then the caller waits up to 120 seconds; a timeout gives a
			// Warning and a false result.
			executor.abortAsync();
			if (!executor.waitForTaskComplete(120)) {
				sendMessage(device.getHardwareId(), MessageType.Warning, "Failed to abort task within 120 seconds.");
				result = false;
			} else {
				sendMessage(device.getHardwareId(), MessageType.Info, "Aborting task succeeded.");
			}

			// The map entry is removed whether or not the wait succeeded, so the device slot frees
			// even after a timeout.
			if (mDeviceTaskExecutors.containsKey(deviceId)) {
				mDeviceTaskExecutors.remove(deviceId);
			}
		} else {
			sendMessage(device.getHardwareId(), MessageType.Info, "No task is running on device.");
		}

		return result;
	}

	private void runAbortionCommand(DeviceTask deviceTask) {
		// The result starts as Passed; the cases where the command is ignored also report one
		// pass.
		DeviceTaskResult result = new DeviceTaskResult();
		result.setDeviceTaskId(deviceTask.getId());
		result.setSubscriptionId(deviceTask.getSubscriptionId());
		result.setResultLevel(ResultLevel.Passed);

		String deviceId = deviceTask.getDeviceId().toLowerCase();
		DeviceInfo device = getDevice(deviceId);
		if (device == null) {
			sendMessage(null, MessageType.Error, "Unknown device '%s'. Abortion command ignored.", deviceId);
			result.setPassCount(1);
		} else if (mDeviceTaskExecutors.containsKey(deviceId)) {
			DeviceTaskExecutor executor = mDeviceTaskExecutors.get(deviceId);

			// The command applies only when its job execution id matches the running executor's,
			// ignoring case, or is the literal "any"; for example "E1" matches a running "e1".
			if (deviceTask.getJobExecutionId().equalsIgnoreCase(executor.getExecutionId()) ||
				deviceTask.getJobExecutionId().equalsIgnoreCase("any")) 
			{
				// A successful abort leaves Passed with no count set; a failed abort or timeout
				// sets Failed with a fail count of 1.
				if (!abortDeviceTask(deviceId)) {
					result.setResultLevel(ResultLevel.Failed);
					result.setFailCount(1);
				}
			} else {
				sendMessage(device.getHardwareId(), MessageType.Info, "Task from another job in executing. Abortion command ignored.");
				result.setPassCount(1);
			}
		} else {
			sendMessage(device.getHardwareId(), MessageType.Info, "No task is executing. Abortion command ignored.");
			result.setPassCount(1);
		}

		// A failure to report the result is printed and swallowed, so the abort itself stands.
		try {
			getDeviceManager().reportDeviceTaskResult(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void scheduleTask(DeviceTask task) {
		// Device ids are lowercased so they match the keys of the connected and executor maps.
		String deviceId = task.getDeviceId().toLowerCase();
		DeviceInfo device = getDevice(deviceId);
		if (device == null) {
			sendMessage(null,
					MessageType.Error,
					"Received device task '%s' for unknown device '%s'. Task ignored.",
					task.getName(),
					deviceId);
			return;
		}

		sendMessage(device.getHardwareId(), MessageType.Info, "Received '%s' task. (TaskId=%s)", task.getName(), task.getId());

		// Abortion commands are handled before the executor check, so they never replace or start
		// an executor.
		if (TaskType.Command_ExecutionAbortion.value().equalsIgnoreCase(task.getTaskTypeId())) {
			sendMessage(device.getHardwareId(), MessageType.Info, "Received abortion command.");
			runAbortionCommand(task);
			return;
		}

		// One executor per device: a new task first aborts the current one and waits for it.
		if (mDeviceTaskExecutors.containsKey(deviceId)) {
			sendMessage(device.getHardwareId(), MessageType.Info, "There's already a task is executing. Aborting the existing task execution...", task.getName(), task.getId(), task.getTimeout());
			abortDeviceTask(deviceId);
		}

		sendMessage(device.getHardwareId(), MessageType.Info, "Executing '%s' task... (TaskId=%s, Timeout=%d minutes)", task.getName(), task.getId(), task.getTimeout());

		ExecutionContext ec = new ExecutionContext(this);
		ec.setWorkingDirRoot(mPlatformServices.getApplicationWorkingDir());
		ec.setJobExecutionId(task.getJobExecutionId());
		// The copy keeps per-task tokens out of the shared base map. DeviceId here holds the
		// hardware id, and WorkingDir and OutputDir come from the new execution context.
		HashMap<String, String> systemTokens = new HashMap<String, String>(mSystemTokens);
		systemTokens.put("WorkingDir", ec.getTaskWorkingDir());
		systemTokens.put("OutputDir", ec.getOutputDir());
		systemTokens.put("DeviceId", device.getHardwareId());
		systemTokens.put("HostOSFamily", mPlatformServices.getHostInfo().getOSFamily().toString());
		systemTokens.put("HostMachineName", mPlatformServices.getHostInfo().getMachineName());
		ec.setSystemTokens(systemTokens);

		// A device that is registered but not connected gives the executor a null device.
		TargetDevice targetDevice = mConnectedDevices.get(deviceId);

		DeviceTaskExecutor executor = new DeviceTaskExecutor(
				this,
				ec,
				targetDevice == null ? null : targetDevice.getDevice(),
						task);
		// The executor is in the map before it starts, so an abort that arrives while it runs can
		// find it.
		mDeviceTaskExecutors.put(deviceId, executor);

		executor.addOnActionerMessageListener(this);
		final String deviceHardwareId = device.getHardwareId();
		executor.addOnTaskCompletedListener(
				new OnTaskCompletedListener() {

					@Override
					public void onTaskCompleted(TaskCompletedEventArgs eventArgs) {
						sendMessage(deviceHardwareId, MessageType.Info, "Executing '%s' task completed. (TaskId=%s)", eventArgs.getTaskName(), eventArgs.getTaskId());

						// Frees the slot so the next task for this device is not treated as
						// already running; a newer task's executor in the slot stays.
						mDeviceTaskExecutors.remove(deviceId, executor);
					}
				});

		// Listeners are attached before execution starts, so completion cannot be missed.
		executor.executeAsync();
	}

	private DeviceInfo registerDevice(TargetDevice device) {
		Device newDevice = new Device();
		newDevice.setIsVirtual(device.getDevice().isVirtual());
		newDevice.setBluetoothMacAddress(device.getDevice().getBluetoothMacAddress());
		newDevice.setBrand(device.getDevice().getBrand());
		newDevice.setBuiltInStorage(device.getDevice().getBuiltInStorage());
		newDevice.setCategory(device.getDevice().getCategory());
		newDevice.setCPUAbi(device.getDevice().getCPUAbi());
		newDevice.setCPUAbi2(device.getDevice().getCPUAbi2());
		newDevice.setEthernetIPAddress(device.getDevice().getEthernetIPAddress());
		newDevice.setEthernetMacAddress(device.getDevice().getEthernetMacAddress());
		newDevice.setExternalStorage(device.getDevice().getExternalStorage());
		newDevice.setFirmwareVersion(device.getDevice().getFirmwareVersion());
		// The server's hardware id comes from the device's getId(), and sendMessage and the
		// connection handler later look it up lowercased.
		newDevice.setHardwareId(device.getDevice().getId());
		newDevice.setIMEI(device.getDevice().getImei());
		newDevice.setLanguage(device.getDevice().getLanguage());
		newDevice.setManufacturer(device.getDevice().getManufacturer());
		newDevice.setModel(device.getDevice().getModel());

		// The display name is the custom hardware name, then the device name, then
		// "model/manufacturer"; for model "M1" and maker "Mk" that gives "M1/Mk", and a null model
		// shows as "null".
		if (device.getDevice().getCustomHardwareName() != null)
			newDevice.setName(device.getDevice().getCustomHardwareName());
		else if (device.getDevice().getName() != null) {
			newDevice.setName(device.getDevice().getName());
		} else {
			newDevice.setName(new StringBuilder(String.valueOf(device.getDevice().getModel())).append("/").append(device.getDevice().getManufacturer()).toString());			
		}

		newDevice.setOSArch(device.getDevice().getOSArch());
		newDevice.setOSFamily(device.getDevice().getOSFamily());
		newDevice.setOSName(device.getDevice().getOSName());
		newDevice.setOSVersion(device.getDevice().getOSVersion());
		newDevice.setPhysicalRAM(device.getDevice().getPhysicalRAM());
		newDevice.setPlatform(device.getDevice().getHardwarePlatform());
		newDevice.setRegion(device.getDevice().getRegion());
		newDevice.setResolution(device.getDevice().getResolution());
		newDevice.setSdkVersion(device.getDevice().getSdkVersion());
		newDevice.setSerialNumber(device.getDevice().getSerialNumber());
		newDevice.setDisplayHeight(device.getDevice().getDisplayHeight());
		newDevice.setDisplayWidth(device.getDevice().getDisplayWidth());
		newDevice.setWlanIPAddress(device.getDevice().getWLanIPAddress());
		newDevice.setWLanMacAddress(device.getDevice().getWLanMacAddress());

		// Registration is tied to this agent's id and subscription, so mInfo must be set.
		newDevice.setSubscriptionId(mInfo.getSubscriptionId());
		newDevice.setAgentId(mInfo.getId());

		DeviceInfo result = null;
		try {
			result = getDeviceManager().registerDevice(newDevice);
			sendMessage(device.getHardwareId(), MessageType.Info, "Registering device %s/%s to server succeeded. %s", newDevice.getName(), device.getHardwareId(), formatDeviceInfo(result, null));
		} catch (Exception e) {
			sendMessage(device.getHardwareId(), MessageType.Error, "Registering device %s/%s to server failed. Reason: %s", newDevice.getName(), device.getHardwareId(), new StringBuilder(e.getClass().getName()).append(": ").append(e.getMessage()).toString());
		}

		return result;
	}

	protected void resume() {
		// Only the management monitor and task poller are resumed; the heartbeat and connection
		// monitor are not paused by pause(), so they keep running.
		synchronized(mLock) {
			if (mDeviceManagementStateMonitor != null) {
				mDeviceManagementStateMonitor.resume();
			}

			// The null checks make resume after stopCore do nothing, since stopCore nulls these
			// fields.
			if (mDeviceTaskPoller != null) {
				mDeviceTaskPoller.resume();
			}
		}
	}

	protected void pause() {
		synchronized(mLock) {
			// The poller is paused before executors are aborted, so no new task gets scheduled
			// during the loop.
			if (mDeviceTaskPoller != null) {
				mDeviceTaskPoller.pause();
			}

			if (mDeviceManagementStateMonitor != null) {
				mDeviceManagementStateMonitor.pause();
			}
			
			// Abort executing tasks.
			sendMessage(null, MessageType.Info, "Aborting executing tasks...");
			// Executors are aborted one after another, each waiting up to 120 seconds, so with
			// three stuck tasks this can take six minutes while holding mLock.
			if (mDeviceTaskExecutors != null && mDeviceTaskExecutors.values() != null && mDeviceTaskExecutors.values().size() > 0) {
				for (DeviceTaskExecutor executor : mDeviceTaskExecutors.values()) {
					executor.abortAsync();
					executor.waitForTaskComplete(120);
				}
				// Clearing the map drops every executor whether or not its wait finished.
				mDeviceTaskExecutors.clear();
				
				sendMessage(null, MessageType.Info, "Tasks aborted.");
			} else {
				sendMessage(null, MessageType.Info, "No executing tasks.");
			}

			// Unlike stopCore, no Offline state is sent and mConnectedDevices is kept, so resume
			// continues with the same connected devices.
			sendMessage(null, MessageType.Info, "All devices suspended.");
		}
	}
	
	/**
	 * The poller stops before executors are aborted so none are replaced mid-shutdown. mDevices is
	 * kept, and Offline is sent for every registered device, connected or not, with failures only
	 * printed.
	 */
	protected void stopCore() {
		synchronized(mLock) {
			if (mDeviceTaskPoller != null) {
				mDeviceTaskPoller.stop();
				mDeviceTaskPoller = null;
			}

			if (mDeviceTaskExecutors != null) {
				for (DeviceTaskExecutor executor : mDeviceTaskExecutors.values()) {
					executor.abortAsync();
					executor.waitForTaskComplete(120);
				}

				mDeviceTaskExecutors.clear();
			}

			// The heartbeat is stopped only after tasks are aborted, so heartbeats continue while
			// executors wind down.
			if (mHeartbeatSender != null) {
				mHeartbeatSender.stop();
				mHeartbeatSender = null;
			}

			if (mDeviceConnectionStateMonitor != null) {
				mDeviceConnectionStateMonitor.stop();
				mDeviceConnectionStateMonitor = null;
			}
			if (mDeviceManagementStateMonitor != null) {
				mDeviceManagementStateMonitor.stop();
				mDeviceManagementStateMonitor = null;
			}
			// Clearing the list lets pending suppression threads find their id gone, so they send
			// no expiry message.
			if (mConnectionStateMonitorSuppressedDevices != null) {
				mConnectionStateMonitorSuppressedDevices.clear();
			}

			sendMessage(null, MessageType.Info, "Suspending devices...");
			for (DeviceInfo device : mDevices.values()) {
				try {
					getDeviceManager().sendDeviceConnectionStateChangedEvent(
							DeviceStatus.Offline,
							device.getId(),
							mInfo.getId(),
							device.getSubscriptionId());
				} catch (ServerException | SecurityException | IOException e) {
					e.printStackTrace();
				}
			}

			// mDevices is kept, so a later start can list and report the same registered devices.
			mConnectedDevices.clear();

			sendMessage(null, MessageType.Info, "All devices suspended.");
		}
	}

	public void suppressDeviceStateMonitorForPeriod(final String deviceId, final AutoExpiringActionRefreshToken token) {
		sendMessage(null, MessageType.Info, "Device connection state monitor has been suppressed.");
		// The id is stored as given, not lowercased; the connection handler checks the list with a
		// lowercased id.
		mConnectionStateMonitorSuppressedDevices.add(deviceId);
		// The hardware id is only for tagging messages; an unknown id gives agent-level messages
		// but still suppresses.
		DeviceInfo info = getDevice(deviceId.toLowerCase());
		final String deviceHardwareId = info == null ? null : info.getHardwareId();
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// The thread checks the token every half refresh period; a 60000 period means a
				// check every 30000 passed to GenUtil.sleep, until hasExpired is true.
				while (!token.hasExpired()) {
					GenUtil.sleep(token.getRefreshPeriod() / 2L);
				}

				// remove drops one occurrence, so two overlapping suppressions of one id end one
				// at a time.
				if (mConnectionStateMonitorSuppressedDevices.contains(deviceId)) {
					sendMessage(deviceHardwareId, MessageType.Info, "Device connection state monitor supression has expired.");
					mConnectionStateMonitorSuppressedDevices.remove(deviceId);
				}
			}
		});
	}

	/**
	 * Implemented by the subclass; onMessage passes ExitCode.ERROR_UNKNOWN for Fatal messages and
	 * ExitCode.ERROR_BAD_NET_RESP when heartbeats keep failing.
	 */
	protected abstract void onFatalError(String message, int code);

	public ITestExecutionToken getExecutionToken(String deviceHardwareId) throws SecurityException, ServerException, IOException, ResourceNotFoundException {
		// Built from the current security context; server and I/O exceptions reach the caller.
		DeviceManager mgr = new DeviceManager(mSecurityContext);
		TestExecutionToken token = mgr.getTestExecutionToken(
				deviceHardwareId,
				mInfo.getSubscriptionId());

		// A missing token or an empty token or signature yields null instead of a partial token.
		if (token == null ||
				token.getToken() == null ||
				token.getToken().length() <= 0 ||
				token.getSignature() == null ||
				token.getSignature().length() <= 0) 
		{
			return null;
		}

		// Only the token and signature are copied into the extension type.
		com.ralrito.agent.extension.TestExecutionToken result = new com.ralrito.agent.extension.TestExecutionToken();
		result.setToken(token.getToken());
		result.setSignature(token.getSignature());
		return result;
	}

	public String getPackageAccessString(IJobPackage pkg, boolean writeMode) throws SecurityException, ServerException, IOException, ResourceNotFoundException  {
		PackageManager mgr = new PackageManager(mSecurityContext);
		// The package's subscription and the agent's subscription are both passed to the server.
		return mgr.getPackageAccessString(
				pkg.getId(),
				pkg.getVersion(),
				writeMode,
				pkg.getSubscriptionId(),
				mInfo.getSubscriptionId());
	}

	/**
	 * Looks only among shared packages with exactly this name and takes the first result. The
	 * PageSize asks for every match in one page. A null return means either no match or a caught
	 * server failure; an I/O failure is thrown.
	 */
	public IJobPackage getPackage(String packageName) throws IOException {
		// Page 1 with the largest page size asks for every match in one response.
		RequestSetting requestSetting = new RequestSetting();
		requestSetting.Page = 1;
		requestSetting.PageSize = Integer.MAX_VALUE;
		requestSetting.Filters = new RequestFilter[2];

		requestSetting.Filters[0] = new RequestFilter();
		// Both filters use "eq", so the server is asked for exact matches on shared="true" and on
		// the given name.
		requestSetting.Filters[0].FilterBy = "shared";
		requestSetting.Filters[0].FilterValue = "true";
		requestSetting.Filters[0].FilterOperator = "eq";

		requestSetting.Filters[1] = new RequestFilter();
		requestSetting.Filters[1].FilterBy = "name";
		requestSetting.Filters[1].FilterValue = packageName;
		requestSetting.Filters[1].FilterOperator = "eq";

		try {
			PackageManager mgr = new PackageManager(mSecurityContext);
			PackageRequestResult pkgs = mgr.getPackages(mInfo.getSubscriptionId(), requestSetting);
			// A null response, null data or an empty array all give null.
			if (pkgs == null || pkgs.getData() == null || pkgs.getData().length <= 0)
				return null;

			JobPackage pkg = new JobPackage();
			// Only the first match is used; the id, name, file name, subscription and compressed
			// flag are copied.
			pkg.setId(pkgs.getData()[0].getId());
			pkg.setName(pkgs.getData()[0].getName());
			pkg.setFileName(pkgs.getData()[0].getFileName());
			pkg.setSubscriptionId(pkgs.getData()[0].getSubscriptionId());
			pkg.setCompressed(pkgs.getData()[0].isCompressed());
			return pkg;
		} catch (SecurityException | ServerException | ResourceNotFoundException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public IHostInfo getHostInfo() {
		// Delegates to the platform services given to the constructor.
		return mPlatformServices.getHostInfo();
	}
}
