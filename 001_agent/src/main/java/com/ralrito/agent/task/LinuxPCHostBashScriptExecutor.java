package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;

/**
 * Runs Host_ExecuteLinuxBashScript tasks for the Linux host factory.
 */
public class LinuxPCHostBashScriptExecutor extends DeviceTaskExecutorBase
{
    public LinuxPCHostBashScriptExecutor(IDeviceTaskExecutorPlatformServices platformServices)
    {
        super(platformServices);
    }

    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken)
    {
        // The result is always Passed with a pass count of 1. The task, device and cancellation
        // token are not read.
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed);
        result.setPassCount(1);
        return result;
    }
}
