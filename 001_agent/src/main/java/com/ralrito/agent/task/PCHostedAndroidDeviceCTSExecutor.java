/*
 * Checks the device type and the presence of an ApkFile parameter, and reports one pass when the
 * result is still Passed afterwards; no APK is installed or run here.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;

public class PCHostedAndroidDeviceCTSExecutor extends PCHostedAndroidDeviceExecutorBase {

    private static final String APKFILE_PARAMETER_NAME = "ApkFile";

    public PCHostedAndroidDeviceCTSExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
        super(platformServices);
    }

    @Override
    public DeviceTaskExecutionResult execute(
            IExecutionContext executionContext,
            ISmartDevice iDevice,
            IDeviceTask deviceTask,
            ICancellationToken cancellationToken) {
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed);
        // The empty branches only chain the checks, so the ApkFile parameter is verified only when
        // verifyDeviceType returns true.
        if (!verifyDeviceType(iDevice, result)) {
            // do nothing
        }
        else if (!verifyRequiredParameter(deviceTask, APKFILE_PARAMETER_NAME, result)) {
            // do nothing
        }

        // No fail count is set here, whatever level the checks leave behind.
        if (result.getResultLevel() == ResultLevel.Passed) {
            result.setPassCount(1);
        }

        return result;
    }
}
