package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ResultLevel;

/**
 * Base of the Appium test executors. No Appium server is available yet: startServer aborts the
 * task and stopServer does nothing.
 */
public abstract class PCHostedAndroidDeviceAppiumTestExecutorBase extends PCHostedAndroidDeviceExecutorBase {

	public PCHostedAndroidDeviceAppiumTestExecutorBase(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	/**
	 * Returns the server port. Failure leaves the result non-Passed.
	 */
	protected int startServer(IExecutionContext executionContext, IDeviceTask task, PCHostedAndroidDevice device,
			DeviceTaskExecutionResult result) {
		result.setResultLevel(ResultLevel.Aborted);
		result.setAbortCount(1);
		result.setMessage("Appium server is not available.");
		return 0;
	}

	protected void stopServer() {
	}
}
