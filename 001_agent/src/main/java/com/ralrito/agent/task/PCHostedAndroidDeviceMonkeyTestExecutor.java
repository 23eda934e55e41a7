package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.CancellationTokenSource;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the device "monkey" command on a worker thread while this thread polls for cancellation.
 * Logcat and runtime errors are captured for the whole run.
 */
public class PCHostedAndroidDeviceMonkeyTestExecutor extends PCHostedAndroidDeviceMonkeyTestExecutorBase {

	public PCHostedAndroidDeviceMonkeyTestExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	/**
	 * A crash or ANR in the output fails. Otherwise null or empty output passes, and other output must
	 * contain the expected count, e.g. "Events injected: 500" when 500 events are expected.
	 */
	private boolean verifyOutput(DeviceTaskExecutionResult result, String output, int expected) {
		if (mCrashCount + mAnrCount > 0 || output != null && !output.isEmpty() && !output.contains("Events injected: " + expected)) {
			// A crash or ANR, or not all expected events were injected.
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage(String.format("Running monkey test on device failed."));
			return false;
		}
		return true;
	}

	@Override
	public DeviceTaskExecutionResult execute(
			IExecutionContext executionContext,
			ISmartDevice device, IDeviceTask task,
			ICancellationToken cancellationToken) throws TaskCancelledException {
		// Create an execution result which will be updated along with
		// execution..
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();

		result.setResultLevel(ResultLevel.Passed);
		if (verifyParameters(executionContext, task, result)) {
			final String command = "monkey " + mArgsString;

			final PCHostedAndroidDevice androidDevice = (PCHostedAndroidDevice) device;

			// A separate token source lets this thread cancel the worker without relying on the
			// caller's token.
			CancellationTokenSource monkeyTaskCTS = new CancellationTokenSource();
			ICancellationToken monkeyTaskCT = monkeyTaskCTS.getToken();
			ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
			try {
				// Start saving and listening to the logcat log.
				super.enableAutoSaveLogCatLog();
				super.startListenLogCatLog(executionContext.getOutputDir(), task.getId() + "_monkeytest",
						androidDevice, mLogLevel);

				// Create severe error monitor.
				super.enableAutoSaveRuntimeError();
				super.startListenRuntimeError(executionContext.getOutputDir(), task.getId() + "_monkeytest",
						androidDevice);

				Future<?> thread = executor.submit(new Runnable() {

					@Override
					public void run() {
						execute(executionContext, androidDevice, task, monkeyTaskCT, command, result);
					}
				});

				// Polls every 10 seconds, so cancellation can take up to that long to be noticed.
				while (true) {
					if (cancellationToken.isCancellationRequested()) {
						sendMessage("Execution was cancelled. Cancelling...");

						// Cancel the command execution.
						monkeyTaskCTS.cancel();
						thread.cancel(true);

						// Set the result...
						result.setAbortCount(1);
						// Clears any fail count the worker may already have set, so an aborted run
						// is not also counted as failed.
						result.setFailCount(0);
						result.setMessage("Execution is aborted.");
						result.setResultLevel(ResultLevel.Aborted);

						// Bring the device to its original state.
						rebootDevice(executionContext, device, task);

						break;
					} else if (thread.isDone()) {
						break;
					} else {
						sendMessage("Still running...");
						GenUtil.sleep(10000);
					}
				}
			} finally {
				// Stop listen log cat log.
				super.stopListenLogCatLog();

				// Stop listen severe error log.
				super.stopListenRuntimeError();

				// Shut down the monkey task executor.
				if (executor != null) {
					// Waits up to 10 seconds for the worker to finish. An interrupt during the
					// wait is ignored.
					executor.shutdown();
					try {
						executor.awaitTermination(10000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		// The output is checked only if cancellation or the worker has not already downgraded the
		// result.
		if (result.getResultLevel() == ResultLevel.Passed) {
			verifyOutput(result, mLatestShellOutput.toString(), mEventCount);
		}

		if (result.getResultLevel() == ResultLevel.Passed) {
			result.setPassCount(1);
		}

		return result;
	}

}
