/*
 * Maps a task-type id string to a new executor for one of the generic device actions, and hands
 * each executor the same platform services. An id that parses to no TaskType, or to a type the
 * switch does not list, gives null rather than an exception, so callers must check the result.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.IDeviceTaskExecutor;

public class GenericDeviceTaskExecutorFactory
{
    public IDeviceTaskExecutor createTaskExecutor(String taskTypeId, IDeviceTaskExecutorPlatformServices platformServices)
    {
        // A null from fromString is handled before the switch, because switching on a null enum
        // reference throws NullPointerException.
        TaskType taskType = TaskType.fromString(taskTypeId);
        if (taskType != null)
        {
            switch (taskType)
            {
            case Device_Reboot:
                return new GenericDeviceRebootExecutor(platformServices);
            case Device_CaptureScreenshot:
                return new GenericDeviceCaptureScreenshotExecutor(platformServices);
            case Device_UnlockScreen:
                return new GenericDeviceUnlockScreenExecutor(platformServices);
            case Device_ToggleWifiConnection:
                return new GenericDeviceToggleWifiConnectionExecutor(platformServices);
            case Device_ConnectToWifiNetwork:
                return new GenericDeviceConnectToWifiConnectionExecutor(platformServices);
            case Device_ToggleBluetoothConnection:
                return new GenericDeviceToggleBluetoothConnectionExecutor(platformServices);
            case Device_CopyFilesToDevice:
                return new GenericDeviceCopyFilesFromHostToDeviceExecutor(platformServices);
            case Device_CopyFilesFromDevice:
                return new GenericDeviceCopyFilesFromDeviceToHostExecutor(platformServices);
            default:
                return null;
            }
        }
        return null;
    }
}
