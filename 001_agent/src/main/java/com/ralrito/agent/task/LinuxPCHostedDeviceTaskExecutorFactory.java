/*
 * Adds Linux bash-script tasks to the PC-hosted executor factory. Host_ExecuteLinuxBashScript gets
 * a LinuxPCHostBashScriptExecutor, every other recognised type goes to the parent factory, and an
 * unrecognised id returns null without asking the parent.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.IDeviceTaskExecutor;

public class LinuxPCHostedDeviceTaskExecutorFactory extends PCHostedDeviceTaskExecutorFactory
{
    @Override
    public IDeviceTaskExecutor createTaskExecutor(String taskTypeId, IDeviceTaskExecutorPlatformServices platformServices)
    {
        TaskType taskType = TaskType.fromString(taskTypeId);
        if (taskType != null)
        {
            switch (taskType)
            {
            case Host_ExecuteLinuxBashScript:
                return new LinuxPCHostBashScriptExecutor(platformServices);
            default:
                return super.createTaskExecutor(taskTypeId, platformServices);
            }
        }
        return null;
    }
}
