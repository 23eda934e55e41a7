/*
 * Turns a device's Bluetooth on or off as a single-step task and reports the outcome as one
 * counted pass, failure or abort. execute reads the Switch parameter, maps it to a boolean and
 * calls the device's Bluetooth toggle with the execution token from the base class. A device error
 * becomes a Failed result that carries the error text.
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

public class GenericDeviceToggleBluetoothConnectionExecutor extends DeviceTaskExecutorBase
{
    private static final String SWITCH_PARAMETER_NAME = "Switch";

    public GenericDeviceToggleBluetoothConnectionExecutor(IDeviceTaskExecutorPlatformServices platformServices)
    {
        super(platformServices);
    }

    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken)
            throws TaskCancelledException
    {
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed);

        // If the token is null or verifyRequiredParameter returns false, the device call is
        // skipped, and the result keeps whatever level it holds after those helpers ran.
        ITestExecutionToken executionToken = getExecutionToken(executionContext, device, result);
        if (executionToken != null && verifyRequiredParameter(task, SWITCH_PARAMETER_NAME, result))
        {
            String switchArg = task.getParameters().get(SWITCH_PARAMETER_NAME);
            boolean open;
            // Matching ignores case, so "ON" or "Off" are accepted; any other value aborts with
            // abort count 1 and returns before the pass count is set.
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
                device.toggleBluetoothNetwork(open, executionToken);
            }
            catch (DeviceActionException e)
            {
                result.setResultLevel(ResultLevel.Failed);
                result.setFailCount(1);
                // The cause's message is used when a cause exists, so a wrapped exception reports
                // its underlying error rather than the wrapper's text.
                result.setMessage("Failed to %s Bluetooth network. %s", open ? "enable" : "disable", e.getCause() == null ? e.getMessage()
                        : e.getCause().getMessage());
            }
        }

        // Only a result still at Passed here gets pass count 1; the Failed and Aborted paths set
        // their own counts above.
        if (result.getResultLevel() == ResultLevel.Passed)
        {
            result.setPassCount(1);
        }

        return result;
    }

}
