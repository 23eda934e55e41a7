/*
 * Switches a device's Wi-Fi on or off as a single counted task. execute converts the Switch
 * parameter to a boolean and passes it, with the base-class execution token, to the device's Wi-Fi
 * toggle. Any DeviceActionException becomes a Failed result whose message names the direction
 * attempted.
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

public class GenericDeviceToggleWifiConnectionExecutor extends DeviceTaskExecutorBase
{
    private static final String SWITCH_PARAMETER_NAME = "Switch";

    public GenericDeviceToggleWifiConnectionExecutor(IDeviceTaskExecutorPlatformServices platformServices)
    {
        super(platformServices);
    }

    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken)
            throws TaskCancelledException
    {
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed);

        // The toggle runs only when a token is obtained and the Switch parameter passes
        // verifyRequiredParameter; otherwise the returned result is whatever those helpers left.
        ITestExecutionToken executionToken = getExecutionToken(executionContext, device, result);
        if (executionToken != null && verifyRequiredParameter(task, SWITCH_PARAMETER_NAME, result))
        {
            String switchArg = task.getParameters().get(SWITCH_PARAMETER_NAME);
            boolean open;
            // The comparison ignores case: "oFF" gives open=false, while "1" or "true" abort the
            // task with abort count 1 and return at once.
            if (switchArg.equalsIgnoreCase("on"))
            {
                open = true;
            }
            else if (switchArg.equalsIgnoreCase("off"))
            {
                open = false;
            }
            else
            {
                result.setResultLevel(ResultLevel.Aborted);
                result.setAbortCount(1);
                result.setMessage("Invalid value for parameter '%s'. Value should be 'on' or 'off'.", SWITCH_PARAMETER_NAME);
                return result;
            }

            try
            {
                device.toggleWifiNetwork(open, executionToken);
            }
            catch (DeviceActionException e)
            {
                result.setResultLevel(ResultLevel.Failed);
                result.setFailCount(1);
                // For open=true the message reads "Failed to enable Wifi network." followed by the
                // cause's message, or by the exception's own message when it has no cause.
                result.setMessage("Failed to %s Wifi network. %s", open ? "enable" : "disable", e.getCause() == null ? e.getMessage() : e.getCause().getMessage());

            }
        }

        // Pass count 1 is set only when nothing above lowered the level from Passed.
        if (result.getResultLevel() == ResultLevel.Passed)
        {
            result.setPassCount(1);
        }

        return result;
    }
}
