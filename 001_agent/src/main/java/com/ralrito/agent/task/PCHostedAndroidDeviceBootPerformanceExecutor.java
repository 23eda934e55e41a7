/*
 * Measures boot time and post-boot memory on an Android device by rebooting it repeatedly over
 * adb. execute checks the OS version and parameters, suppresses the agent's connection-state
 * monitor and keeps that suppression alive from a background thread, then calls DoIteration once
 * per iteration. Each iteration calls reboot, then getBootTimeData and getMemoryData. Those two
 * methods fill one BOOTPERFDATA and save the raw command output as files. Complete samples go into
 * mData, which execute averages at the end, and the volatile mContinue flag is the only state
 * shared with the background thread.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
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

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reboots the device once to start from a known state, then runs mIterations measured reboots.
 * After each it reads boot time from /proc/bootprof and memory from dumpsys meminfo, and it
 * reports averages over the iterations that rebooted and read both.
 */
public class PCHostedAndroidDeviceBootPerformanceExecutor extends PCHostedAndroidDevicePerformanceTestExecutorBase {
	
	/**
	 * Compared with the device OS version through compareVersions; a device whose version sorts
	 * lower is aborted before any reboot or agent command happens.
	 */
	private static final String MIN_OS_VER = "4.4";
	/**
	 * Read by the refresher thread started in execute and set false in execute's finally block;
	 * volatile so that thread sees the change and leaves its loop.
	 */
	private volatile boolean mContinue = true;
	
	/**
	 * One iteration's sample: boot time as the whole-number part of the bootprof timestamp, and
	 * free, used and lost memory in kB as printed by dumpsys meminfo.
	 */
	public class BOOTPERFDATA {
		public int mBootTime;
		public long mMemoryUsed;
		public long mMemoryFree;
		public long mMemoryLost;
	}
	
	/**
	 * Samples from iterations where both reads succeeded; recreated at the start of each
	 * measurement run and averaged at the end of it.
	 */
	private ArrayList<BOOTPERFDATA> mData;
	
	public PCHostedAndroidDeviceBootPerformanceExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	// Compares dot-separated version strings numerically, part by part
	static int compareVersions(String left, String right) {
		String[] leftParts = left.split("\\.");
		String[] rightParts = right.split("\\.");
		// Returns negative, zero or positive like compareTo; missing parts count as 0, so "4.4"
		// equals "4.4.0", while "4.4" against "4.4.2" gives 0 - 2 = -2, and "10" against "4.4"
		// gives 10 - 4 = 6, unlike a plain string comparison.
		for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
			int diff = versionPart(leftParts, i) - versionPart(rightParts, i);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	// Leading digits of a version part, 0 when there are none
	private static int versionPart(String[] parts, int index) {
		if (index >= parts.length) {
			return 0;
		}
		// Keeps at most nine leading digits so parseInt cannot overflow and the subtraction in
		// compareVersions stays within int; "4a" gives 4 and "rc1" gives 0.
		String digits = parts[index].trim().replaceAll("^(\\d{0,9}).*$", "$1");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	/**
	 * Returns null once waitForDevice reports the device back, or an error text otherwise;
	 * cancellation is not returned as an error but thrown as TaskCancelledException by
	 * checkCancellationToken.
	 */
	private String reboot(ISmartDevice iDevice, ICancellationToken cancellationToken) throws TaskCancelledException {
		String error = null;
		try {
			iDevice.rebootDevice();
		} catch (DeviceActionException e) {
			// Uses the cause's message when the exception wraps one, so the text names the
			// underlying failure rather than the wrapper.
			error = String.format("Failed to reboot device. Exception: %s", e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
		}

		if (error != null) {
			return error;
		}

		// Fixed pause of 15*2000 before the first poll; cancellation is checked only after it
		// ends.
		GenUtil.sleep(15*2000);
		checkCancellationToken(cancellationToken);
		
		// Allows up to 30 waitForDevice calls with argument 10; the 30th failed wait returns the
		// timeout error, and cancellation is checked after each failed wait.
		int count = 30;
		int interval = 10;
		sendMessage("Waiting for device to boot...");
		while (!iDevice.waitForDevice(interval)) {
			count --;
			checkCancellationToken(cancellationToken);
			if (count == 0) {
				return "Device did not boot up within 5 minutes.";
			} else {
				sendMessage("Device is not booted up yet. Keep waiting...");
			}
		}
		
		return null;
	}
	
	/**
	 * Reads /proc/bootprof and stores the integer part of the timestamp on the BOOT_Animation:END
	 * line in bootPerfData.mBootTime, returning null on success or an error text. The raw output
	 * is saved as <taskId>_<iteration>_bootprof.log before parsing, so unparsable logs are still
	 * kept.
	 */
	private String getBootTimeData(
			IExecutionContext executionContext,
			PCHostedAndroidDevice iDevice, 
			IDeviceTask deviceTask,
			int iteration,
			BOOTPERFDATA bootPerfData) {
		String error = null;
		String command = "cat /proc/bootprof";
		CollectingOutputReceiver outputReceiver = new CollectingOutputReceiver();
		try {
			iDevice.getDevice().executeShellCommand(command, outputReceiver);
		} catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
			error = String.format("Read boot time failed. Error: %s - %s", e.getClass().getName(), e.getMessage());
			return error;
		}

		String output = outputReceiver.getOutput();
		// Empty output, or the shell's missing-file message when it is the whole output, counts as
		// no data.
		if (output == null || output.isEmpty() || (output.trim().equalsIgnoreCase("/system/bin/sh: cat: /proc/bootprof: No such file or directory"))) {
			error = "Read boot time failed. Boot time data was unavailable on your device. Please check if /proc/bootprof exists on your device.";
		} else {
			saveOutputFile(executionContext.getOutputDir(), deviceTask.getId() + "_" + iteration + "_bootprof.log", output);
			if (output.contains(" : BOOT_Animation:END")) {
				// Take the integer part of the timestamp logged for the end of the boot animation
				try {
					// Trace: for text ending in "8123.456789 :   1-swapper" before the marker, the
					// last " : " lies after any four-space run, so the trailing field is cut,
					// leaving "8123.456789"; the text between the last space and the last '.' is
					// then "8123".
					output = output.substring(0, output.indexOf(" : BOOT_Animation:END"));
					output = output.trim();
					if (output.lastIndexOf(" : ") > output.lastIndexOf("    ")) {
						output = output.substring(0, output.lastIndexOf(" : "));
					}
					output = output.trim();
					// Throws when no '.' follows the last space, which the catch turns into the
					// unsupported-format error.
					output = output.substring(output.lastIndexOf(' ') + 1, output.lastIndexOf('.'));
				} catch (Exception e) {
					error = "Read boot time failed. Unsupported bootprof log format. Please contact service provider (www.vendor.example) for a fix.";
					return error;
				}
				
				try {
					bootPerfData.mBootTime = Integer.parseInt(output);
				} catch (NumberFormatException e) {
					error = "Read boot time failed. Unable to parse the boot time.";
				}
			} else {
				error = "Read boot time failed. Unable to parse the boot time.";
			}
		}
		
		return error;
	}

	/**
	 * Runs dumpsys meminfo and fills the three memory fields from the first "Free RAM: ", "Used
	 * RAM: " and "Lost RAM: " labels, returning null on success or an error text. The raw output
	 * is saved as <taskId>_<iteration>_meminfo.log before parsing.
	 */
	private  String getMemoryData(
			IExecutionContext executionContext,
			PCHostedAndroidDevice iDevice, 
			IDeviceTask deviceTask,
			int iteration,
			BOOTPERFDATA bootPerfData) {
		String error = null;
		String command = "dumpsys meminfo";
		CollectingOutputReceiver outputReceiver = new CollectingOutputReceiver();
		try {
			iDevice.getDevice().executeShellCommand(command, outputReceiver);
		} catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
			error = String.format("Read memory data failed. Error: %s - %s", e.getClass().getName(), e.getMessage());
			return error;
		}

		String output = outputReceiver.getOutput();
		if (output == null || output.isEmpty()) {
			error = "Read memory data failed. Memory data was unavailable.";
		} else {
			saveOutputFile(executionContext.getOutputDir(), deviceTask.getId() + "_" + iteration + "_meminfo.log", output);
			// All three labels must be present; if any is missing the whole read fails.
			if (output.contains("Free RAM: ") && 
					output.contains("Used RAM: ") && 
					output.contains("Lost RAM: ")) {
				try {
					String freeMemoryStr = output.substring(output.indexOf("Free RAM: ") + ("Free RAM: ").length());
					// The number must be followed directly by " kB". Values with separators, without
					// " kB" or above Integer.MAX_VALUE are reported as a parse error.
					freeMemoryStr = freeMemoryStr.substring(0, freeMemoryStr.indexOf(" kB"));
					String usedMemoryStr = output.substring(output.indexOf("Used RAM: ") + ("Used RAM: ").length());
					usedMemoryStr = usedMemoryStr.substring(0, usedMemoryStr.indexOf(" kB"));
					String lostMemoryStr = output.substring(output.indexOf("Lost RAM: ") + ("Lost RAM: ").length());
					lostMemoryStr = lostMemoryStr.substring(0, lostMemoryStr.indexOf(" kB"));
					// For example "Free RAM: 1520384 kB (...)" yields 1520384. A field set before
					// a later parse failure is never averaged, because DoIteration keeps the
					// sample only when no read failed.
					bootPerfData.mMemoryFree = Integer.parseInt(freeMemoryStr);
					bootPerfData.mMemoryUsed = Integer.parseInt(usedMemoryStr);
					bootPerfData.mMemoryLost = Integer.parseInt(lostMemoryStr);
				} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
					error = "Read memory data failed. Unable to parse the data.";
				}
			} else {
				error = "Read memory data failed. Unable to parse the data.";
			}
		}

		return error;
	}

	/**
	 * Runs one measured reboot and both reads against the shared result; each read adds one to
	 * either the pass or the fail count, so an iteration where both reads succeed adds two passes.
	 */
	private void DoIteration(IExecutionContext executionContext,
			ISmartDevice iDevice, 
			IDeviceTask deviceTask,
			ICancellationToken cancellationToken,
			int iteration, 
			DeviceTaskExecutionResult result) throws TaskCancelledException {
		String error = null;
		BOOTPERFDATA bootPerfData = null;
		sendMessage("Rebooting device...");
		checkCancellationToken(cancellationToken);
		error = reboot(iDevice, cancellationToken);
		// A reboot failure skips both reads, so no sample is built and nothing reaches mData for
		// this iteration.
		if (error != null) {
			sendResultDetail(AndroidDeviceBootPerformaceTestErrorType.RebootFailure.value(), ResultLevel.Failed, String.format("Iteration %s: Rebooting device failed. Error: %s", iteration, error));
			result.setResultLevel(ResultLevel.Failed);
			result.setAbortCount(result.getAbortCount() + 2);
			sendMessage("Rebooting device failed. Error: %s", error);
			sendMessage("Iteration %s aborted.", iteration);
		} else {
			sendMessage("Rebooting device succeeded.");
			bootPerfData = new BOOTPERFDATA();
			// Snapshot of the fail count, compared after both reads to tell whether either read in
			// this iteration failed.
			int failCount = result.getFailCount();
			sendMessage("Getting boot time...");
			checkCancellationToken(cancellationToken);
			// Casts to PCHostedAndroidDevice because both reads run shell commands through its
			// getDevice().
			error = getBootTimeData(executionContext, (PCHostedAndroidDevice)iDevice, deviceTask, iteration, bootPerfData);
			if (error != null) {
				sendResultDetail(AndroidDeviceBootPerformaceTestErrorType.GetBootTimeFailure.value(), ResultLevel.Failed, String.format("Iteration %s: Getting boot time failed. Error: %s", iteration, error));
				result.setResultLevel(ResultLevel.Failed);
				result.setFailCount(result.getFailCount() + 1);
				sendMessage("Getting boot time failed. Error: %s", error);
			} else {
				// The passed detail carries the same type code as the failure case and differs
				// only in its level.
				sendResultDetail(AndroidDeviceBootPerformaceTestErrorType.GetBootTimeFailure.value(), ResultLevel.Passed, String.format("Iteration %s: Boot Time=%sms", iteration, bootPerfData.mBootTime));
				result.setPassCount(result.getPassCount() + 1);
				sendMessage("Getting boot time succeeded.");
			}

			sendMessage("Getting memory data...");
			checkCancellationToken(cancellationToken);
			error = getMemoryData(executionContext, (PCHostedAndroidDevice)iDevice, deviceTask, iteration, bootPerfData);
			if (error != null) {
				sendResultDetail(AndroidDeviceBootPerformaceTestErrorType.GetMemoryDataFailure.value(), ResultLevel.Failed, String.format("Iteration %s: Getting memory data failed. Error: %s", iteration, error));
				result.setResultLevel(ResultLevel.Failed);
				result.setFailCount(result.getFailCount() + 1);
				sendMessage("Getting memory data failed. Error: %s", error);
			} else {
				// Total memory here is free + used + lost for this one sample.
				sendResultDetail(AndroidDeviceBootPerformaceTestErrorType.GetMemoryDataFailure.value(), ResultLevel.Passed, String.format("Iteration %s: Total Memory=%sKB, Free Memory=%sKB, Used Memroy=%sKB, Lost Memory=%sKB", iteration, bootPerfData.mMemoryFree + bootPerfData.mMemoryUsed + bootPerfData.mMemoryLost, bootPerfData.mMemoryFree, bootPerfData.mMemoryUsed, bootPerfData.mMemoryLost));
				result.setPassCount(result.getPassCount() + 1);
				sendMessage("Getting memory data succeeded.");
			}

			// Added only when both reads succeeded, so a failed read adds no 0 to the averages.
			if (result.getFailCount() == failCount) {
				mData.add(bootPerfData);
			}
		}
	}

	/**
	 * Version and parameter checks return before any agent command is sent, so nothing needs
	 * undoing on those paths. Once suppression is active, the try/finally stops the refresher on
	 * every exit, including cancellation.
	 */
	@Override
	public DeviceTaskExecutionResult execute(
			final IExecutionContext executionContext,
			ISmartDevice iDevice,
			final IDeviceTask deviceTask,
			final ICancellationToken cancellationToken) throws TaskCancelledException {
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);
		// Aborts when the minimum sorts above the device version; for example "4.4" against
		// "4.2.2" gives 4 - 2 = 2, which is above 0.
		if (compareVersions(MIN_OS_VER, iDevice.getOSVersion()) > 0) {
			result.setResultLevel(ResultLevel.Aborted);
			result.setAbortCount(1);
			result.setMessage("Device OS version not supported. Minimum OS version required: '%s'. Device OS version: '%s'.", MIN_OS_VER, iDevice.getOSVersion());
			return result;
		}
		
		if (!VerifyParameters(executionContext, iDevice, deviceTask, result)) {
            return result;
        }
		
		final AutoExpiringActionRefreshToken token;
		try {
			// The refresher runs on the platform executor and refreshes every half refresh period,
			// so each refresh comes well before the period ends. If the command is rejected, no
			// thread starts and the task fails with one fail count.
			token = executionContext.sendAgentCommand(AgentCommand.SuppressDeviceConnectionStateMonitor, deviceTask.getDeviceId(), null);
			// Keep the monitor suppression alive until the measurement ends
			mPlatformServices.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					while(mContinue) {
						token.refresh();
						GenUtil.sleep(token.getRefreshPeriod() / 2);
					}
				}
			});
		} catch (AgentCommandRejectedException e1) {
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage("Failed to suppress device connection state monitor. Error:%s", e1.getMessage());
			return result;
		}
		
		try {
			mData = new ArrayList<BOOTPERFDATA>();
			sendMessage("Rebooting to put device in a clean state.");
			// Warm-up reboot, not one of the mIterations; its outcome does not change any count.
			reboot(iDevice, cancellationToken);
			sendMessage("Measuring boot performce... (Total Interations:%s)", mIterations);
			for (int iteration = 1; iteration <= mIterations; iteration ++) {
				checkCancellationToken(cancellationToken);
				sendMessage("Begin boot performce measurement. Iteration %s/%s", iteration, mIterations);
				DoIteration(executionContext, iDevice, deviceTask, cancellationToken, iteration, result);
				sendMessage("End boot performce measurement. Iteration %s/%s", iteration, mIterations);
			}
			sendMessage("Measuring boot performce completed.");
			
			// Empty when no measured reboot read both boot time and memory, or mIterations is below 1.
			if (mData.isEmpty()) {
				result.setMessage("No performce collected.");
			} else {
				long totalBootTime = 0;
				long totalFreeMem = 0;
				long totalUsedMem = 0;
				long totalLostMem = 0;
				long averageBootTime = 0;
				long averageFreeMem = 0;
				long averageUsedMem = 0;
				long averageLostMem = 0;
				// Total memory comes from the first sample only and is not averaged.
				long totalMem = mData.get(0).mMemoryFree + mData.get(0).mMemoryUsed + mData.get(0).mMemoryLost;
				for(BOOTPERFDATA data : mData) {
					totalBootTime += data.mBootTime;
					totalFreeMem += data.mMemoryFree;
					totalUsedMem += data.mMemoryUsed;
					totalLostMem += data.mMemoryLost;
				}
				
				// mData is non-empty here, so the size is at least 1; integer division truncates,
				// so boot times 8123 and 8126 give 16249 / 2 = 8124.
				averageBootTime = totalBootTime / mData.size();
				averageFreeMem = totalFreeMem / mData.size();
				averageUsedMem = totalUsedMem / mData.size();
				averageLostMem = totalLostMem / mData.size();
				
				// Result data is sent only when mLabel is set; the four entries hold the averages
				// in the fixed order boot time, free, used, lost.
				if (mLabel != null){
					IDeviceTaskExecutorResultData[] dataCollection = new DeviceTaskExecutorResultData[4];
					DeviceTaskExecutorResultData data = new DeviceTaskExecutorResultData();
					data.setName("Boot Time");
					data.setUnit("Millisecond");
					data.setValue(averageBootTime);
					dataCollection[0] = data;
					data = new DeviceTaskExecutorResultData();
					data.setName("Free Memory");
					data.setUnit("KB");
					data.setValue(averageFreeMem);
					dataCollection[1] = data;
					data = new DeviceTaskExecutorResultData();
					data.setName("Used Memory");
					data.setUnit("KB");
					data.setValue(averageUsedMem);
					dataCollection[2] = data;
					data = new DeviceTaskExecutorResultData();
					data.setName("Lost Memory");
					data.setUnit("KB");
					data.setValue(averageLostMem);
					dataCollection[3] = data;
					sendResultData(ResultDataType.AndroidDeviceBootPerfData.value(), mLabel, dataCollection);
				}
				
				// The same summary is written to <taskId>_DeviceBootPerf.log and becomes the
				// result message; the result level stays Passed unless an iteration set it to
				// Failed.
				String message = String.format("Valid Iterations=%s, Average Boot Time=%sms, Total Memory=%sKB, Average Free Memory=%sKB, Average Used Memory=%sKB, Average Lost Memory=%sKB", mData.size(), averageBootTime, totalMem, averageFreeMem, averageUsedMem, averageLostMem);
				saveOutputFile(executionContext.getOutputDir(), deviceTask.getId() + "_DeviceBootPerf.log", message);
				result.setMessage(message);
			}
		} finally {
			// Ends the refresher's loop at its next check, on normal return and on
			// TaskCancelledException alike.
			mContinue = false;
		}
		
		return result;
	}
}
