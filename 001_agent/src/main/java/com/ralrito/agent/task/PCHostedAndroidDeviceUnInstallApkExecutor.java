/*
 * Uninstalls the Android package named by the required PackageName parameter from a PC-hosted
 * device and reports one pass or one failure. The device type and parameter are checked first.
 * ddmlib's uninstallPackage returns null on success or an error string on failure, and a thrown
 * InstallException is also reported as a failure with the package name in the message.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.InstallException;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;

public class PCHostedAndroidDeviceUnInstallApkExecutor extends PCHostedAndroidDeviceExecutorBase {
    private final static String PACKAGE_PARAMETER_NAME = "PackageName";
    
    public PCHostedAndroidDeviceUnInstallApkExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
        super(platformServices);
    }
    
    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device,
            IDeviceTask task, ICancellationToken cancellationToken) {
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed); // Default to pass
        
        if (!verifyDeviceType(device, result)
                || !verifyRequiredParameter(task, PACKAGE_PARAMETER_NAME, result)) {
            if (result.getResultLevel() == ResultLevel.Passed) {
                result.setPassCount(1);
            }
            return result;
        }
        
        PCHostedAndroidDevice androidDevice = (PCHostedAndroidDevice)device;
        
        String packageName = task.getParameters().get(PACKAGE_PARAMETER_NAME);
        String parametersMsg = String.format("Parameters: PackageName=%s", packageName);
        
        try {
            // Uninstall the package
            String errorString = androidDevice.getDevice().uninstallPackage(packageName);
            // Any non-null string is a failure. The hint is "Unknow error." unless the string is
            // exactly INSTALL_FAILED_OLDER_SDK, in which case it stays empty; the error code is -1
            // either way.
            if (errorString != null) {
                result.setResultLevel(ResultLevel.Failed);
                result.setFailCount(1);
                
                String hint = "";
                int errorCode = -1;
                if (!errorString.equals("INSTALL_FAILED_OLDER_SDK")) {
                    hint = "Unknow error.";
                    errorCode = -1;
                }
                
                result.setMessage("Failed to uninstall Apk from device. %s %s, Reason: %s", hint, parametersMsg, errorString);
                result.setErrorCode(errorCode);
            }
        } catch (InstallException e) {
            result.setResultLevel(ResultLevel.Failed);
            result.setFailCount(1);
            result.setMessage("Failed to uninstall Apk from device. Exception occured. %s, Exception: %s", parametersMsg, e.getMessage());
        }
        
        // A single pass is counted only when neither the error string nor the exception lowered
        // the level.
        if (result.getResultLevel() == ResultLevel.Passed) {
            result.setPassCount(1);
        }
        
        return result;
    }
}
