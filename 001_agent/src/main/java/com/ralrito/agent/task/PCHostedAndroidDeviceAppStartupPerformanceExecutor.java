package com.ralrito.agent.task;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.Log;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.android.ddmlib.logcat.LogCatMessage;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.AgentCommand;
import com.ralrito.agent.extension.AgentCommandRejectedException;
import com.ralrito.agent.extension.AutoExpiringActionRefreshToken;
import com.ralrito.agent.extension.DeviceActionException;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.DeviceTaskExecutorResultData;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IDeviceTaskExecutorResultData;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;
import com.ralrito.agent.extension.Util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PCHostedAndroidDeviceAppStartupPerformanceExecutor
		extends PCHostedAndroidDevicePerformanceTestExecutorBase {

	/*
	 * For a broadcasting application (such as PowerSwitch),a message like below
	 * will be shown in logcat Log:
	 * 
	 * 04-07 10:04:43.747 248-310/? I/ActivityManager: START u0
	 * {act=com.apps4andro.powerswitch.switch cat=[android.intent.category.HOME]
	 * flg=0x10200000} from pid 354 04-07 10:04:44.154 248-329/? I/WindowState:
	 * WIN DEATH: Window{4285d6e8 u0
	 * InputMethod}K.watch_enable_buttoncom.apps4andro.powerswitch.widgets.PreferencesEditText
	 * 04-07 10:04:44.474 248-261/? I/ActivityManager: Displayed
	 * com.apps4andro.powerswitch/.activities.SplashActivity: +741ms
	 * 
	 * You can measure the start up time by checking the time difference between
	 * these two entries.
	 * 
	 * 
	 * In the case of a normal application (such as MX player), you may see
	 * little log entry as we may not be able to get all the details of an app.
	 * Therefore, the measurement will be less accurate.
	 * 
	 * 04-07 10:26:15.105 696-716/? I/ActivityManager: Displayed
	 * com.mxtech.videoplayer.ad/com.mxtech.videoplayer.ActivitySplash: +2s791ms
	 */

	private final static String PACKAGE_PARAMETER_NAME = "PackageName";
	private final static String ACTIVITY_PARAMETER_NAME = "Activity";
	private final static String TESTFIRSTSTART_PARAMETER_NAME = "TestFirstStart";

	private final static String MIN_OS_VER = "4.4";

	public PCHostedAndroidDeviceAppStartupPerformanceExecutor(
			IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	private volatile boolean mContinue = true;

	private ArrayList<STARTUPPERFDATA> mData;

	public class STARTUPPERFDATA {
		public int mStartupTime; // in millisecond
		public long mMemoryUsed; // in kb
	}

	private String reboot(ISmartDevice device,
			ICancellationToken cancellationToken) throws TaskCancelledException {
		try {
			device.rebootDevice();
		} catch (DeviceActionException e) {
			return String.format("Failed to reboot device. Exception: %s", e
					.getCause() == null ? e.getMessage() : e.getCause()
					.getMessage());
		}

		GenUtil.sleep(30 * 1000);

		checkCancellationToken(cancellationToken);

		int maxWait = 30; // 30 loops, each time wait 10 seconds
		int interval = 10; // in second

		sendMessage("Waiting for device to boot...");

		while (!device.waitForDevice(interval)) {
			maxWait--;
			checkCancellationToken(cancellationToken);
			if (maxWait == 0) {
				return "Device did not boot up within 5 minutes.";
			} else
				sendMessage("Device is not booted up yet. Keep waiting...");
		}

		// sleep a while
		GenUtil.sleep(30 * 1000);

		return null;
	}

	private String verifyOutput(String output, String packageName,
			String activity) {
		if (output == null || output.isEmpty())
			return "Unable to verify if the activity has started.";

		output = output.trim();

		if (activity == null) {
			if (!output.contains("Events injected: 1")
					|| output.contains("Error")
					|| output.contains("java.lang.SecurityException")) {
				String[] lines = output.split("\\r?\\n");
				if (lines.length > 2)// display minimal lines of error message
					return output.substring(lines[0].length());
				else
					// sometimes the first line is empty, so can't remove it.
					return output;
			}
		} else {
			String expectedOutput = String.format(
					"Starting: Intent { cmp=%s/%s }", packageName, activity);

			if (!output.equalsIgnoreCase(expectedOutput)) {
				return output.replace(expectedOutput, "").trim();
			}
		}

		return null;
	}

	private String verifyErrorLog(String error, String packageName) {
		if (error == null || error.length() <= 0)
			return null;
		String errorPattern1 = "java.lang.RuntimeException: Unable to start activity ComponentInfo{"
				+ packageName;

		String errorPattern = null;

		if (error.contains(errorPattern1))
			errorPattern = errorPattern1;

		if (errorPattern != null) {
			error = error.substring(error.indexOf(errorPattern));

			String[] errorLines = error.split("\\r?\\n");

			StringBuilder sb = new StringBuilder();
			sb.append(errorLines[0] + System.lineSeparator()); // the first line

			for (int i = 1; i < errorLines.length; i++) {
				if (errorLines[i].startsWith("\t")
						|| errorLines[i].startsWith("Caused by")) {
					sb.append(errorLines[i] + System.lineSeparator());
				} else {
					break;
				}
			}

			return sb.toString();
		}

		return null;
	}

	private boolean awaitApp(PCHostedAndroidDevice device, String packageName,
			long timeout) {
		String command = "dumpsys activity top";
		final CountDownLatch signal = new CountDownLatch(1);

		final long timeoutEpoch = new Date().getTime() + timeout;

		mPlatformServices.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				while (new Date().getTime() < timeoutEpoch) {
					CollectingOutputReceiver receiver = new CollectingOutputReceiver();
					try {
						device.getDevice().executeShellCommand(command,
								receiver);

						if (receiver.getOutput() != null
								&& receiver.getOutput().contains(packageName)) {
							signal.countDown();
							break;
						} else {
							GenUtil.sleep(1 * 1000); // wait 1 loop
						}
					} catch (TimeoutException | AdbCommandRejectedException
							| ShellCommandUnresponsiveException | IOException e) {
						sendMessage("Dumpsys failed. Error:%s", e.getMessage());
					}
				}
			}
		});

		try {
			// wait for a particular package to be shown on window
			return signal.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}

	private String startApp(PCHostedAndroidDevice device, String packageName,
			String activity) {
		String error = null;

		String command = activity == null ? String.format(
				"monkey -p %s -c android.intent.category.LAUNCHER 1",
				packageName) : String.format("am start -n %s/%s", packageName,
				activity);

		CollectingOutputReceiver receiver = new CollectingOutputReceiver();

		// The "am" command returns immediately, so in order to capture the
		// exception (e.g. class not found exception) when the app is starting,
		// we start listening to the logcat
		super.startListenRuntimeError(null, null, device);

		try {
			try {
				device.getDevice().executeShellCommand(command, receiver,
						1 /* wait 1 minute */, TimeUnit.MINUTES);

				error = verifyOutput(receiver.getOutput(), packageName, activity);
				if (error != null)
					return error;

				// sleep a few seconds to get more crash info if the app can't
				// start.
				GenUtil.sleep(5 * 1000);

				if (awaitApp(device, packageName, 2 * 60 * 1000) == false)
					return "App did not start in  " + 2 * 60 + " seconds.";

			} catch (TimeoutException | AdbCommandRejectedException
					| ShellCommandUnresponsiveException | IOException e) {
				return e.getMessage();
			}
		} finally {
			super.stopListenRuntimeError();
		}

		return verifyErrorLog(mRuntimeError.toString(), packageName);
	}

	private void closeApp(PCHostedAndroidDevice device, String packageName) {
		// Kill the app
		// sometimes it's possible the force-stop command failed for some reason
		// the app is still running. So try it a few times.
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		for (int maxTry = 3; maxTry >= 0; maxTry--) {
			try {
				device.getDevice().executeShellCommand(
						"am force-stop " + packageName, receiver);
				break; // break if succeeds

			} catch (TimeoutException | AdbCommandRejectedException
					| ShellCommandUnresponsiveException | IOException e) {
				e.printStackTrace();
				sendMessage("Failed to kill the app '%s'. %s", packageName,
						e.getMessage());
			}
		}
	}

	// This function parses the time span string and returns the time span in
	// milliseocnd.
	// The input is the string after ": +" in the below example:
	// Displayed com.mxtech.videoplayer.ad/com.mxtech.videoplayer.ActivitySplash:
	// +6s105ms
	// If there is any error, returns 0.
	// Note that the "+" symbol is omitted from the input.
	private int parseTimeSpan(String text) {
		int result = 0;

		if (text == null || text.contains("ms") == false)
			return 0;

		// get the span string from the ":+" till the first "ms"
		text = text.substring(0, text.indexOf("ms") + 2);

		String secondStr = null;
		String millisStr = null;

		if (text.indexOf("s") != text.lastIndexOf("s")) { // "s" appears twice.
															// This means the
															// time span is
															// more than 1
															// second.
			secondStr = text.substring(0, text.indexOf("s"));
			millisStr = text.substring(text.indexOf("s") + 1,
					text.indexOf("ms"));
		} else
			millisStr = text.substring(0, text.indexOf("ms"));

		try {
			if (secondStr != null)
				result += Integer.parseInt(secondStr) * 1000;

			if (millisStr != null)
				result += Integer.parseInt(millisStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return result;
	}

	private String getStartupTimeData(IExecutionContext executionContext,
			PCHostedAndroidDevice device, IDeviceTask task,
			List<LogCatMessage> logCatMessages, String packageName,
			String activity, int iteration, STARTUPPERFDATA data) {
		String message = null;

		LogCatMessage startMessage = null;
		LogCatMessage endMessage = null;

		if (logCatMessages.isEmpty())
			message = "Read app startup time failed. No log message available.";
		else {
			String startMessagePattern;
			String endMessagePattern;

			if (activity == null || activity.isEmpty()) { // application without
															// getting the
															// activity.
				startMessagePattern = "START u0 {act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER]";
				endMessagePattern = "Displayed " + packageName;
			} else {
				startMessagePattern = String.format("cmp=%s/%s", packageName,
						activity);
				endMessagePattern = String.format("Displayed %s/%s:",
						packageName, activity);
			}

			StringBuilder logCatOutput = new StringBuilder();
			for (LogCatMessage msg : logCatMessages) {
				if (startMessage == null
						&& msg.getMessage().contains(startMessagePattern))
					startMessage = msg;

				if (msg.getMessage().contains(endMessagePattern))
					endMessage = msg;

				String log = String.format("%s %s-%s/%s %s/%s:%s%s",
						msg.getTime(), msg.getPid(), msg.getTid(),
						(msg.getAppName() != null && !msg.getAppName()
								.isEmpty()) ? msg.getAppName() : "?",
						msg.getLogLevel().getPriorityLetter(), msg.getTag(),
						msg.getMessage(), Util.serverLineSeparator());
				logCatOutput.append(log);
			}

			saveOutputFile(executionContext.getOutputDir(), task.getId() + "_"
					+ iteration + "_logcat.log", logCatOutput.toString());

			// logcat times carry no year
			SimpleDateFormat simpleDataFormat = new SimpleDateFormat(
					"MM-dd HH:mm:ss.SSS");
			if (startMessage != null && endMessage != null) {
				// normal case - get the start and end message
				try {
					Date endTime = simpleDataFormat.parse(endMessage.getTime());
					Date startTime = simpleDataFormat.parse(startMessage
							.getTime());

					data.mStartupTime = (int) (endTime.getTime() - startTime
							.getTime());
				} catch (ParseException e) {
					message = "Read app startup time failed. Unable to parse the log message.";
				}
			} else if (startMessage == null && endMessage != null) {
				// The start message not found.
				if (logCatMessages.size() == 1) {
					// Simplest case, there is only one message. eg.
					// 01-06 23:13:06.252 15304/? I/ActivityManager: Displayed
					// com.mxtech.videoplayer.ad/com.mxtech.videoplayer.ActivitySplash:
					// +6s105ms

					// get what's after the last ": +"
					if (endMessage.getMessage().contains(": +")) {
						String timeString = endMessage.getMessage().substring(
								endMessage.getMessage().lastIndexOf(": +")
										+ ": +".length());

						data.mStartupTime = parseTimeSpan(timeString);
					}

					if (data.mStartupTime == 0) // can't find the time
						message = "Read app startup time failed. Unable to parse the log message.";
					// TODO: well, if the time is measured 0 ms, we will report
					// the app's failure meanwhile
				} else {
					// use the first message and the time span after its last
					// ": +" as the offset back to the start, for example
					// 10-26 20:50:11.087 3838/? I/ActivityManager: Displaying
					// package com.v1.galleryclear: +739ms in +750ms
					startMessage = logCatMessages.get(0);

					String timeString = startMessage.getMessage().substring(
							startMessage.getMessage().lastIndexOf(": +")
									+ ": +".length());

					int offset = parseTimeSpan(timeString);

					if (offset == 0)
						message = "Read app startup time failed. Unable to parse the log message.";
					else {
						try {
							Date endTime = simpleDataFormat.parse(endMessage
									.getTime());
							Date startTime = simpleDataFormat
									.parse(startMessage.getTime());

							data.mStartupTime = (int) (endTime.getTime() - (startTime
									.getTime() - offset));
						} catch (ParseException e) {
							message = "Read app startup time failed. Unable to parse the log message.";
						}
					}
				}
			} else if (activity == null) {
				message = "Read app startup time failed. No log message available.";
			} else {
				message = "Read app startup time failed. No matching activity found.";
			}
		}

		return message;
	}

	private String getMemoryData(IExecutionContext executionContext,
			PCHostedAndroidDevice device, IDeviceTask task, String packageName,
			int iteration, STARTUPPERFDATA data) {
		String message = null;
		String tmp = null;

		// The sample output of the dumpsys command
		// > adb shell dumpsys "meminfo | grep \" kB: com.mxtech.videoplayer.ad
		// (pid\""
		// 42122 kB: com.mxtech.videoplayer.ad (pid 14483) (adj 0)
		// 41240 kB: com.mxtech.videoplayer.ad (pid 14483)
		String command = String.format(
				"dumpsys meminfo | grep \" kB: %s (pid\"", packageName);

		CollectingOutputReceiver receiver = new CollectingOutputReceiver();

		try {
			device.getDevice().executeShellCommand(command, receiver);
		} catch (TimeoutException | AdbCommandRejectedException
				| ShellCommandUnresponsiveException | IOException e) {
			return String.format("Read memory data failed. Error: %s - %s", e
					.getClass().getName(), e.getMessage());
		}

		String output = receiver.getOutput();
		if (output == null || output.isEmpty()) {
			message = "Read memory data failed. Memory data was unavailable.";
		} else {
			// take the number before the first " kB:"
			// example: 41544 kB: com.mxtech.videoplayer.ad (pid 14483)

			tmp = output.substring(0, output.indexOf(" kB:"));

			try {
				data.mMemoryUsed = Integer.parseInt(tmp.trim());
			} catch (NumberFormatException e) {
				message = "Read memory data failed. Unable to parse the data.";
			}
		}

		return message;
	}

	private void DoIteration(IExecutionContext executionContext,
			PCHostedAndroidDevice device, IDeviceTask task,
			ICancellationToken cancellationToken, String packageName,
			String activity, boolean firstStart, int iteration,
			DeviceTaskExecutionResult result) throws TaskCancelledException {
		String message = null;
		STARTUPPERFDATA data = null;

		try {
			if (firstStart) {
				sendMessage("Rebooting device...");
				message = reboot(device, cancellationToken);
				if (message != null) {
					sendResultDetail(
							AndroidAppStartupPerformaceTestErrorType.RebootFailure
									.value(),
							ResultLevel.Failed,
							String.format(
									"Iteration %s: Rebooting device failed. Error: %s",
									iteration, message));
					result.setResultLevel(ResultLevel.Failed);
					result.setAbortCount(result.getAbortCount() + 2); // one for
																		// failure,
																		// one
																		// for
																		// skipping
																		// the
																		// next
																		// step
					sendMessage("Rebooting device failed. Error: %s", message);
					sendMessage("Iteration %s aborted.", iteration);
					return;
				} else {
					sendMessage("Rebooting device succeeded.");
				}
			}

			checkCancellationToken(cancellationToken);

			ArrayList<LogCatMessage> logCatMessages = new ArrayList<LogCatMessage>();

			// Start listening to the logcat. Can we filter the log by the
			// package name?
			startListenLogCatLog(device,
					Log.LogLevel.INFO, "ActivityManager",
					packageName, logCatMessages);
			try {
				sendMessage("Starting app '%s'...", packageName);
				message = startApp(device, packageName, activity);
				if (message != null) {
					sendResultDetail(
							AndroidAppStartupPerformaceTestErrorType.StartAppFailure
									.value(),
							ResultLevel.Failed,
							String.format(
									"Iteration %s: Starting app failed. Error: %s",
									iteration, message));
					result.setResultLevel(ResultLevel.Failed);
					result.setAbortCount(result.getAbortCount() + 2); // one for
																		// failure,
																		// one
																		// for
																		// skipping
																		// the
																		// next
																		// step
					sendMessage("Starting app failed. Error: %s", message);
					sendMessage("Iteration %s aborted.", iteration);
					return;
				} else {
					sendMessage("Starting app succeeded.");
				}

				GenUtil.sleep(30 * 1000); // wait for a while so that we can
											// get the log
			} finally {
				stopListenLogCatLog();
			}

			data = new STARTUPPERFDATA();
			int failCount = result.getFailCount();

			// get startup time
			sendMessage("Getting startup time...");

			checkCancellationToken(cancellationToken);

			message = getStartupTimeData(executionContext, device, task,
					logCatMessages, packageName, activity, iteration, data);
			if (message != null) {
				sendResultDetail(
						AndroidAppStartupPerformaceTestErrorType.GetBootTimeFailure
								.value(),
						ResultLevel.Failed,
						String.format(
								"Iteration %s: Getting app startup time failed. Error: %s",
								iteration, message));
				result.setResultLevel(ResultLevel.Failed);
				result.setFailCount(result.getFailCount() + 1);
				sendMessage("Getting app startup time failed. Error: %s",
						message);
			} else {
				sendResultDetail(
						AndroidAppStartupPerformaceTestErrorType.GetBootTimeFailure
								.value(), ResultLevel.Passed, String.format(
								"Iteration %s: Startup Time=%sms", iteration,
								data.mStartupTime));
				result.setPassCount(result.getPassCount() + 1);
				sendMessage("Getting startup time succeeded.");
			}

			// get startup memory
			sendMessage("Getting memory data...");

			checkCancellationToken(cancellationToken);

			message = getMemoryData(executionContext, device, task, packageName,
					iteration, data);
			if (message != null) {
				sendResultDetail(
						AndroidAppStartupPerformaceTestErrorType.GetMemoryDataFailure
								.value(),
						ResultLevel.Failed,
						String.format(
								"Iteration %s: Getting memory data failed. Error: %s",
								iteration, message));
				result.setResultLevel(ResultLevel.Failed);
				result.setFailCount(result.getFailCount() + 1);
				sendMessage("Getting app startup memory data failed. Error: %s",
						message);
			} else {
				sendResultDetail(
						AndroidAppStartupPerformaceTestErrorType.GetMemoryDataFailure
								.value(), ResultLevel.Passed, String.format(
								"Iteration %s: Memroy Used=%sKB", iteration,
								data.mMemoryUsed));
				result.setPassCount(result.getPassCount() + 1);
				sendMessage("Getting app startup memory data succeeded.");
			}

			// only an iteration that read both startup time and memory is averaged
			if (result.getFailCount() == failCount)
				mData.add(data);
		} finally {
			// kill the app
			closeApp(device, packageName);
		}
	}

	@Override
	public DeviceTaskExecutionResult execute(
			IExecutionContext executionContext, ISmartDevice device,
			IDeviceTask task, ICancellationToken cancellationToken)
			throws TaskCancelledException {
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();

		result.setResultLevel(ResultLevel.Passed);

		if (PCHostedAndroidDeviceBootPerformanceExecutor.compareVersions(
				MIN_OS_VER, device.getOSVersion()) > 0) {
			result.setResultLevel(ResultLevel.Aborted);
			result.setAbortCount(1);
			result.setMessage(
					"Device OS version not supported. Minimum OS version required: '%s'. Device OS version: '%s'.",
					MIN_OS_VER, device.getOSVersion());

			return result;
		}

		// base.verify the general pre-condition
		if (!VerifyParameters(executionContext, device, task, result))
			return result;

		// verify if the device is a real android device
		if (!verifyDeviceType(device, result))
			return result;

		if (verifyRequiredParameter(task, PACKAGE_PARAMETER_NAME, result) == false)
			return result;

		PCHostedAndroidDevice androidDevice = (PCHostedAndroidDevice) device;

		String packageName = task.getParameters().get(PACKAGE_PARAMETER_NAME);

		// verify if the specified package is in the device
		if (!verifyPackageInstalled(androidDevice, packageName, result)) {
			return result;
		}

		String activity = task.getParameters().get(ACTIVITY_PARAMETER_NAME);

		if (activity != null) {
			if (activity.trim().isEmpty())
				activity = null; // when parameter exists but empty, assume it
									// does not have a value
			else {
				// verify the activity exists
				if (!verifyActivityExists(androidDevice.getDevice(),
						packageName, activity, result))
					return result;
			}
		}

		boolean firstStart = false;

		// When the first start performance should be measured. Reboot the
		// device
		// at the begining of each iteration, so the app will experience
		// the first start.
		String firstStartArg = task.getParameters().get(
				TESTFIRSTSTART_PARAMETER_NAME);
		if (firstStartArg != null && firstStartArg.equalsIgnoreCase("true"))
			firstStart = true;

		try { // suppress the connection state monitor and keep refreshing
				// the token in the background while mContinue is set

			final AutoExpiringActionRefreshToken token = executionContext
					.sendAgentCommand(
							AgentCommand.SuppressDeviceConnectionStateMonitor,
							task.getDeviceId(), null);

			mPlatformServices.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					while (mContinue) {
						token.refresh();
						GenUtil.sleep(token.getRefreshPeriod() / 2);
					}
				}
			});
		} catch (AgentCommandRejectedException e1) {
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage(
					"Failed to suppress device connection state monitor. Error:%s",
					e1.getMessage());
			return result;
		}

		try {
			mData = new ArrayList<STARTUPPERFDATA>();

			sendMessage("Rebooting to put device in a clean state.");
			String error = reboot(device, cancellationToken);
			if (error != null) {
				result.setResultLevel(ResultLevel.Failed);
				result.setFailCount(1);
				result.setMessage("Rebooting device failed. Error: %s", error);
				return result;
			}

			if (!firstStart) {
				// start and close the app once before measuring
				mContinue = false;
				startApp(androidDevice, packageName, activity);
				closeApp(androidDevice, packageName);
				GenUtil.sleep(10 * 1000);
			}

			sendMessage(
					"Measuring App startup performce... (Total Interations:%s)",
					mIterations);

			// now do some iterations
			for (int i = 1; i <= mIterations; i++) {
				checkCancellationToken(cancellationToken);

				sendMessage("Begin App startup performce measurement. Iteration %s/%s",
						i, mIterations);

				DoIteration(executionContext, androidDevice, task,
						cancellationToken, packageName, activity, firstStart,
						i, result);

				GenUtil.sleep(10 * 1000);

				sendMessage("End App startup performce measurement. Iteration %s/%s",
						i, mIterations);
			}

			sendMessage("Measuring App startup performce completed.");

			if (mData.isEmpty()) {
				result.setMessage("No performce collected.");

			} else {
				long totalStartupTime = 0;
				long totalMemoryUsed = 0;
				long averageStartupTime = 0;// startup time in miliseconds
				long averageMemoryUsed = 0;// memory used in KB

				for (STARTUPPERFDATA data : mData) {
					totalStartupTime += data.mStartupTime;
					totalMemoryUsed += data.mMemoryUsed;
				}

				averageStartupTime = totalStartupTime / mData.size();
				averageMemoryUsed = totalMemoryUsed / mData.size();

				if (mLabel != null) {
					IDeviceTaskExecutorResultData[] perfData = new DeviceTaskExecutorResultData[2];

					DeviceTaskExecutorResultData bootTimeData = new DeviceTaskExecutorResultData();
					bootTimeData.setName("Startup Time");
					bootTimeData.setUnit("Millisecond");
					bootTimeData.setValue(averageStartupTime);
					perfData[0] = bootTimeData;

					DeviceTaskExecutorResultData usedMemoryData = new DeviceTaskExecutorResultData();
					usedMemoryData.setName("Memory Used");
					usedMemoryData.setUnit("KB");
					usedMemoryData.setValue(averageMemoryUsed);
					perfData[1] = usedMemoryData;

					sendResultData(
							ResultDataType.AndroidAppStartupPerfData.value(),
							mLabel, perfData);
				}

				String message = String
						.format("Valid Iterations=%s, Average Startup Time=%sms, Average Memory Used=%sKB",
								mData.size(), averageStartupTime,
								averageMemoryUsed);

				saveOutputFile(executionContext.getOutputDir(),
						task.getId() + "_AppStartupPerf.log", message);

				result.setMessage(message);
			}
		} finally {
			mContinue = false;
		}

		return result;
	}
}
