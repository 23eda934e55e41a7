/*
 * Maps a task type id to its executor: the Windows shell script type gets a
 * WindowsPCHostShellScriptExecutor, other known types go to the parent PC-hosted factory, and ids
 * that TaskType.fromString cannot map yield null.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.IDeviceTaskExecutor;

public class WindowsPCHostedDeviceTaskExecutorFactory extends PCHostedDeviceTaskExecutorFactory {
    @Override
    public IDeviceTaskExecutor createTaskExecutor(String taskTypeId, IDeviceTaskExecutorPlatformServices platformServices) {
        TaskType type = TaskType.fromString(taskTypeId);
        if (type != null) {
            switch (type) {
                case Host_ExecuteWindowsShellScript:
                    return new WindowsPCHostShellScriptExecutor(platformServices);
                default:
                    return super.createTaskExecutor(taskTypeId, platformServices);
            }
        } else {
            return null;
        }
    }
}
