package com.ralrito.agent.task;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.Log;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.android.ddmlib.logcat.LogCatListener;
import com.android.ddmlib.logcat.LogCatMessage;
import com.android.ddmlib.logcat.LogCatReceiverTask;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.DeviceActionException;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The base class for the task execution on a android device hosted by PC
 *
 */
public abstract class PCHostedAndroidDeviceExecutorBase extends DeviceTaskExecutorBase {	
	
	/**
	 * Create the executor
	 * @param platformServices
	 */
	public PCHostedAndroidDeviceExecutorBase(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}
	
	/**
	 * Verify if the specified device and the executor is matched
	 * @param device
	 * @param result
	 * @return
	 */
	protected boolean verifyDeviceType(ISmartDevice device, 
			DeviceTaskExecutionResult result) {
		return super.verifyDeviceType(device, PCHostedAndroidDevice.class, result);
	}
	
	/**
	 * Verify if the specified package has been installed on the device
	 * @param device The device to be verified
	 * @param packageName Name of the package to be checked
	 * @param result
	 * @return
	 */
	protected boolean verifyPackageInstalled(PCHostedAndroidDevice device, 
			String packageName,
			DeviceTaskExecutionResult result) {
		String message = null;
		if(device != null) {
			try {
				if(device.isPackageInstalled(packageName)) {
					return true;
				} else {
					message = String.format("Package '%s' is not installed on the device.", packageName);
				}
			} catch (DeviceActionException e) {
				message = "Unable to get package information. " + e.getMessage();
			}
		} else {
			message = "Device is not connected or in an error state.";
		}
		// Every failure path marks the result Aborted with one abort.
		result.setResultLevel(ResultLevel.Aborted);
		result.setAbortCount(1);
		result.setMessage(message);
		return false;
	}
	
	/**
	 * Check if the specified activity exists in the specified package
	 * @param device
	 * @param packageName
	 * @param activity
	 * @param result
	 * @return
	 */
	protected boolean verifyActivityExists(IDevice device, 
			String packageName,
			String activity,
			DeviceTaskExecutionResult result) {
		String message = null;
		if(device != null) {
			// The dump is grepped for "package/activity", and any non-empty output counts as a
			// match.
			String command = String.format("pm dump %s | grep %s",
					shellQuote(packageName),
					shellQuote(packageName + "/" + activity));
			CollectingOutputReceiver receiver = new CollectingOutputReceiver();
			try {
				// The shell command may go at most 60 seconds without output before it counts as unresponsive.
				device.executeShellCommand(command, receiver, 60, TimeUnit.SECONDS);
				String output = receiver.getOutput();
				if(output != null && !output.isEmpty()) {
					return true;
				} else {
					message = String.format("Package '%s' does not have an activity with name of '%s'.", packageName, activity);
				}
			} catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
				// The exception detail is not included in this message.
				message = "Unable to get package information.";
			}
		} else {
			message = "Device is not connected or in an error state.";
		}
		result.setResultLevel(ResultLevel.Aborted);
		result.setAbortCount(1);
		result.setMessage(message);
		return false;
	}
	
	/**
	 * Quote a value as a single argument for the device shell
	 * @param value
	 * @return
	 */
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen), so the device shell reads it as one literal argument. For example,
		// O'Brien becomes 'O'\''Brien'. A null value becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	/**
	 * Check if the device rebooted after the specified time
	 * @param androidDevice The device to be verified
	 * @param timeSlot The time after which a reboot is checked
	 * @return
	 */
	protected boolean hasDeviceRebootAfter(PCHostedAndroidDevice androidDevice,
			Date timeSlot) {
		Date now = new Date();
		long timeSpan = now.getTime() - timeSlot.getTime();
		int upTime = androidDevice.getUpTime(); // in seconds
		// An uptime of 0 is treated as unknown, and no reboot is reported.
		if(upTime == 0) {
			return false;
		}
		// The uptime is in seconds and the span is in milliseconds. The device rebooted after
		// timeSlot when it has been up for less time than has passed since then. For example,
		// timeSlot 600000 ms ago and uptime 300 s gives 300000 < 600000, which is true. The 1000L
		// keeps the product from overflowing int.
		return (upTime * 1000L < timeSpan);
	}
	
	/**
	 * Save the given content to the specified folder and name
	 * @param outputDirPath
	 * @param outputFileName
	 * @param content
	 * @return
	 */
	protected boolean saveOutputFile(String outputDirPath, 
			String outputFileName, 
			String content) {
		File outputDir = new File(outputDirPath);
		if(!outputDir.exists()) {
			if(!outputDir.mkdirs()) {
				return false;
			}
		}

		BufferedWriter outputWriter = null;
		try {
		    File outputFile = new File(outputDir.getAbsolutePath(), outputFileName);
	        if (!outputFile.exists()) {
	            // A false return here is treated as a write failure.
	            if (!outputFile.createNewFile()) {
	                throw new IOException();
	            }
	        }
	        // The writer opens in append mode, so repeated saves to the same name add to the file
	        // instead of replacing it. Auto-save relies on this.
	        outputWriter = new BufferedWriter(new FileWriter(outputFile, true));
	        outputWriter.write(content);
		} catch(IOException ex) {
			return false;
		} finally {
			if(outputWriter != null) {
				try {
					outputWriter.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return true;
	}
	
	/**
	 * Save the shell command output to a file
	 * @param outputDirPath
	 * @param taskName
	 * @param output
	 * @return
	 */
	protected boolean saveShellOutput(String outputDirPath, 
			String taskName, 
			String output) {
		return saveOutputFile(outputDirPath, 
				taskName + "_shelloutput.log", 
				output);
	}
	
	/************************
	 * LogCat listener
	 ************************/
	private LogCatReceiverTask mLogCatReceiverTask = null;
	protected StringBuilder mLogCatLogs;
	protected StringBuilder mLogCatErrorLogs;
	
	/**
	 * Listen to the logcat log output, and saved to the output folder
	 * @param outputDirPath The output folder
	 * @param taskName The task name which generates the log
	 * @param device The device which will listen to the log
	 */
	protected void startListenLogCatLog(String outputDirPath,
			String taskName,
			PCHostedAndroidDevice device,
			Log.LogLevel logLevel) {
		// Any running listener is stopped first, because the field holds only one task. Without
		// this, the older task would keep running with no way to stop it.
		stopListenLogCatLog();
		Date deviceTime = device.getCurrentTime();
		try {
			final SimpleDateFormat simpleDataFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
			// Logcat timestamps carry no year, so the device time is formatted and parsed back
			// through the same pattern. Both sides then hold the same default year and can be
			// compared, so messages logged before the listener started are skipped.
			final Date deviceTimeWithoutYear = (deviceTime == null) ? null : simpleDataFormat.parse(simpleDataFormat.format(deviceTime));
			// The buffers are replaced only after the device time parses. On a ParseException no
			// listener starts and the earlier buffers remain.
			this.mLogCatLogs = new StringBuilder();
			this.mLogCatErrorLogs = new StringBuilder();
			LogCatListener lcl = new LogCatListener() {
				@Override
				public void log(List<LogCatMessage> msgList) {
					for(LogCatMessage msg : msgList) {
						if(msg.getLogLevel().getPriority() >= logLevel.getPriority()) {
							Date logTime = null;
							try {
								logTime = simpleDataFormat.parse(msg.getTime());
							} catch (ParseException e) {
								logTime = null;
							}
							// When either time is unknown or unparsable, the message is kept
							// rather than dropped.
							if(deviceTimeWithoutYear != null && logTime != null) {
								if(logTime.before(deviceTimeWithoutYear)) {
									continue;
								}
							}
							String log = String.format("%s %s-%s/%s %s/%s:%s%s",
									msg.getTime(),
									msg.getPid(),
									msg.getTid(),
									(msg.getAppName() != null && !msg.getAppName().isEmpty() ) ? msg.getAppName() : "?",
									msg.getLogLevel().getPriorityLetter(),
									msg.getTag(),
									msg.getMessage(),
									Util.serverLineSeparator());
							// At ERROR level only the error buffer is filled, and the general
							// buffer stays empty.
							if(logLevel != Log.LogLevel.ERROR) {
								mLogCatLogs.append(log);
							}
							// Only exactly ERROR goes to the error buffer; higher priorities such
							// as ASSERT do not.
							if(msg.getLogLevel() == Log.LogLevel.ERROR) {
								mLogCatErrorLogs.append(log);
							}
						}
					}
					// Each batch is written and its buffer reset, so the file grows batch by batch
					// and no line is written twice.
					if(mAutoSaveLogCatLog) {
						if(logLevel != Log.LogLevel.ERROR) {
							saveLogCatLogs(outputDirPath, taskName);
							mLogCatLogs = new StringBuilder();
						}
						saveLogCatErrorLogs(outputDirPath, taskName);
						mLogCatErrorLogs = new StringBuilder();
					}
				}
			};
			mLogCatReceiverTask = new LogCatReceiverTask(device.getDevice());
			mLogCatReceiverTask.addLogCatListener(lcl);
			// The listener is invoked from the receiver task running on this executor, not on the
			// caller's thread.
			mPlatformServices.getExecutor().execute(mLogCatReceiverTask);
		} catch (ParseException e) {			
		}
	}
	
	/**
	 * Listen to the logcat log output, and collect the matching messages into the given list
	 * @param device The device which will listen to the log
	 * @param logLevel
	 * @param tagFilter
	 * @param messageFilter
	 */
	protected void startListenLogCatLog(PCHostedAndroidDevice device,
			Log.LogLevel logLevel,
			String tagFilter,
			String messageFilter,
			List<LogCatMessage> messageReceiver) {
		stopListenLogCatLog();
		Date deviceTime = device.getCurrentTime();
		try {
			final SimpleDateFormat simpleDataFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
			final Date deviceTimeWithoutYear = (deviceTime == null) ? null : simpleDataFormat.parse(simpleDataFormat.format(deviceTime));
			LogCatListener lcl = new LogCatListener() {
				@Override
				public void log(List<LogCatMessage> msgList) {
					for(LogCatMessage msg : msgList) {
						// Tag and message filters are substring matches, so an empty filter
						// accepts every message.
						if(msg.getLogLevel().getPriority() >= logLevel.getPriority()
								&& msg.getTag().contains(tagFilter)
								&& msg.getMessage().contains(messageFilter)) {
							Date logTime = null;
							try {
								logTime = simpleDataFormat.parse(msg.getTime());
							} catch (ParseException e) {
								logTime = null;
							}
							if(deviceTimeWithoutYear != null && logTime != null) {
								if(logTime.before(deviceTimeWithoutYear)) {
									continue;
								}
							}

							// The list is filled from the receiver task's thread while the caller
							// may be reading it.
							messageReceiver.add(msg);
						}
					}
				}
			};
			mLogCatReceiverTask = new LogCatReceiverTask(device.getDevice());
			mLogCatReceiverTask.addLogCatListener(lcl);
			mPlatformServices.getExecutor().execute(mLogCatReceiverTask);
		} catch (ParseException e) {
			
		}
	}
	
	/**
	 * Stop listening the logcat log
	 */
	protected void stopListenLogCatLog() {
		if(mLogCatReceiverTask != null) {
			mLogCatReceiverTask.stop();
			mLogCatReceiverTask = null;
		}
	}
	
	/**
	 * Save the logcat log output
	 * @param outputDirPath The path of the output directory
	 * @param taskName The task name which generate the log
	 * @return
	 */
	protected boolean saveLogCatLogs(String outputDirPath, String taskName) {
		// When no listener was ever started, a placeholder text is written instead.
		return saveOutputFile(outputDirPath,
				taskName + "_logcat.log",
				(mLogCatLogs == null) ? "NO LOG CAPTURED" : mLogCatLogs.toString());
	}
	
	/**
	 * Save the logcat error log
	 * @param outputDirPath The path of the output directory
	 * @param taskName The task name which generate the log
	 * @return
	 */
	protected boolean saveLogCatErrorLogs(String outputDirPath, String taskName) {
		// With nothing collected, no file is written and success is returned.
		if(mLogCatErrorLogs != null && mLogCatErrorLogs.length() > 0) {
			return saveOutputFile(outputDirPath, 
					taskName + "_logcat.err.log",
					mLogCatErrorLogs.toString());
		}
		return true;
	}
	
	protected boolean mAutoSaveLogCatLog = false;
	protected void enableAutoSaveLogCatLog() {
		mAutoSaveLogCatLog = true;
	}
	
	/************************
	 * AndroidRuntime Error Listener
	 ************************/
	private LogCatReceiverTask mLogCatRuntimeErrorReceiverTask = null;
	protected StringBuilder mRuntimeError = null;
	
	/**
	 * Listen to the android runtime error
	 * @param outputDirPath The output folder
	 * @param taskName The task name which generates the log
	 * @param device The device which will listen to the log
	 */
	protected void startListenRuntimeError(String outputDirPath, 
			String taskName, 
			PCHostedAndroidDevice device) {
		stopListenRuntimeError();
		Date deviceTime = device.getCurrentTime();
		try {
			final SimpleDateFormat simpleDataFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
			final Date deviceTimeWithoutYear = (deviceTime == null) ? null : simpleDataFormat.parse(simpleDataFormat.format(deviceTime));
			this.mRuntimeError = new StringBuilder();
			LogCatListener lcl = new LogCatListener() {

				@Override
				public void log(List<LogCatMessage> msgList) {
					for(LogCatMessage msg : msgList) {
						if(msg.getLogLevel() == Log.LogLevel.ERROR) {
							if("AndroidRuntime".equalsIgnoreCase(msg.getTag())) {
								Date logTime = null;
								try {
									logTime = simpleDataFormat.parse(msg.getTime());
								} catch (ParseException e) {
									logTime = null;
								}
								if(deviceTimeWithoutYear != null && logTime != null) {
									if(logTime.before(deviceTimeWithoutYear)) {
										continue;
									}
								}
								
								mRuntimeError.append(msg.getMessage() + Util.serverLineSeparator());
							}
						}
					}
					// Without auto-save the buffer is never reset, so every later batch passes the
					// whole accumulated text to the hook again.
					if(mRuntimeError.length() > 0) {
						onRuntimeError(mRuntimeError.toString());
					}
					if(mAutoSaveRuntimeError && mRuntimeError.length() > 0) {
						saveRuntimeError(outputDirPath, taskName, mRuntimeError.toString());
						mRuntimeError = new StringBuilder();
					}
				}
			};
			mLogCatRuntimeErrorReceiverTask = new LogCatReceiverTask(device.getDevice());
			mLogCatRuntimeErrorReceiverTask.addLogCatListener(lcl);
			mPlatformServices.getExecutor().execute(mLogCatRuntimeErrorReceiverTask);
		} catch (ParseException e) {
			
		}
	}
	
	/**
	 * Hook with an empty default body. It is called on the receiver task's thread with all runtime
	 * errors collected so far.
	 */
	protected void onRuntimeError(String log) {
		
	}
	
	protected boolean mAutoSaveRuntimeError = false;
	protected void enableAutoSaveRuntimeError() {
		mAutoSaveRuntimeError = true;
	}
	
	protected boolean saveRuntimeError(String outputDirPath, String taskName, String log) {
		return saveOutputFile(outputDirPath, 
				taskName + "_androidruntime.err.log",
				log);
	}
	
	protected boolean saveAndroidRuntimeError(String outputDirPath, String taskName) {
		if(mRuntimeError != null && mRuntimeError.length() > 0) {
			// The file name is taskName exactly as given, with no suffix added.
			return saveOutputFile(outputDirPath, 
					taskName,
					mRuntimeError.toString());
		}
		return true;
	}
	
	/**
	 * Stop listening the android runtime error
	 */
	protected void stopListenRuntimeError() {
		if(mLogCatRuntimeErrorReceiverTask != null) {
			mLogCatRuntimeErrorReceiverTask.stop();
			mLogCatRuntimeErrorReceiverTask = null;
		}
	}
	
	@Override
	public void close() {
		super.close();
		// Both logcat tasks are stopped after the base class has closed.
		stopListenRuntimeError();
		stopListenLogCatLog();
	}
}
