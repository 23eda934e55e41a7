/*
 * Unlocks a device's screen as a single counted task. It gets the execution token from the base
 * class, asks the device to unlock, and turns a DeviceActionException into a Failed result with
 * fail count 1. It takes no task parameters.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.DeviceActionException;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ITestExecutionToken;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;

public class GenericDeviceUnlockScreenExecutor extends DeviceTaskExecutorBase
{
    public GenericDeviceUnlockScreenExecutor(IDeviceTaskExecutorPlatformServices platformServices)
    {
        super(platformServices);
    }

    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task,
            ICancellationToken cancellationToken) throws TaskCancelledException
    {
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed);

        ITestExecutionToken executionToken = getExecutionToken(executionContext, device, result);
        // Without a token the unlock is not tried, and the result keeps the level it holds after
        // getExecutionToken.
        if (executionToken != null)
        {
            try
            {
                device.unlockScreen(executionToken);
            }
            catch (DeviceActionException e)
            {
                result.setResultLevel(ResultLevel.Failed);
                result.setFailCount(1);
                // When a cause exists, its message replaces the exception's own text in the
                // report.
                result.setMessage("Failed to unlock device screen. %s", e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
            }
        }

        // A run that is still Passed at this point records pass count 1.
        if (result.getResultLevel() == ResultLevel.Passed)
        {
            result.setPassCount(1);
        }

        return result;
    }

}
