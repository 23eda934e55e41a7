/*
 * Connects a device to a Wifi network from the SecurityMode, SSID and Password task parameters,
 * using the device's test execution token from the execution context. The checks run in a fixed
 * order: token, SecurityMode, SSID, then Password. The first check that fails leaves the Aborted
 * state it set, while an error from the device marks the task Failed instead.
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

/**
 * Executor to execute the device task that connects a device to a Wifi network.
 */
public class GenericDeviceConnectToWifiConnectionExecutor extends DeviceTaskExecutorBase {
    private static final String SECURITYMODE_PARAMETER_NAME = "SecurityMode";
    private static final String SSID_PARAMETER_NAME = "SSID";
    private static final String PASSWORD_PARAMETER_NAME = "Password";

    public GenericDeviceConnectToWifiConnectionExecutor(IDeviceTaskExecutorPlatformServices platformServices){
        super(platformServices);
    }
    
    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken) throws TaskCancelledException {
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed);

        // getExecutionToken marks the result Aborted itself when no token exists. The && chain
        // then stops, so the parameters are not checked and the first failure's message is kept.
        ITestExecutionToken token = getExecutionToken(executionContext, device, result);
        if(token != null && verifyRequiredParameter(task, SECURITYMODE_PARAMETER_NAME, result) && verifyRequiredParameter(task, SSID_PARAMETER_NAME, result)){
            String securityMode = task.getParameters().get(SECURITYMODE_PARAMETER_NAME);
            String networkSSID = task.getParameters().get(SSID_PARAMETER_NAME);
            // Password is read without the required-parameter check because an open network needs
            // none, so it may be null here.
            String password = task.getParameters().get(PASSWORD_PARAMETER_NAME);
            // "open" matches case-insensitively, so "Open" or "OPEN" skip the password check. Any
            // other mode with a null or empty password aborts with the usual required-parameter
            // message.
            if(!securityMode.equalsIgnoreCase("open") && (password == null || password.length() == 0)){
                result.setResultLevel(ResultLevel.Aborted);
                result.setAbortCount(1);
                result.setMessage("Required parameter '%s' is not specified.", PASSWORD_PARAMETER_NAME);
            }
            else{
                try {
                    // The token travels with the credentials, and for an open network the password
                    // may still be null or empty.
                    device.connectToWifiNetwork(securityMode, networkSSID, password, token);
                } catch (DeviceActionException ex){
                    result.setResultLevel(ResultLevel.Failed);
                    result.setFailCount(1);
                    result.setMessage("Failed to connect to Wifi network. %s", ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());
                }
            }
        }

        // The level is still Passed only when the connect call returned without a
        // DeviceActionException.
        if(result.getResultLevel() == ResultLevel.Passed){
            result.setPassCount(1);
        }
        return result;
    }
}
