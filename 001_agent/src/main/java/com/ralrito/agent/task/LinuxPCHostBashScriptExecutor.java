package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;

/**
 * Runs Host_ExecuteLinuxBashScript tasks for the Linux host factory, as its Windows twin runs shell
 * scripts: bash from the task working dir, with the device id and directories in its environment.
 */
public class LinuxPCHostBashScriptExecutor extends WindowsPCHostShellScriptExecutor
{
    public LinuxPCHostBashScriptExecutor(IDeviceTaskExecutorPlatformServices platformServices)
    {
        super(platformServices);
    }

    @Override
    protected JavaRuntimeCommandExecutor createScriptCommand(IExecutionContext executionContext, ISmartDevice device,
                                                             String scriptFilePath, String outFile, String errFile)
    {
        return new JavaRuntimeCommandExecutor(new String[] { "bash", "-c",
                "cd \"$1\" && export Testude365DeviceId=\"$2\" Testude365WorkingDir=\"$1\" Testude365OutputDir=\"$3\" && bash \"$4\"",
                "bash", executionContext.getTaskWorkingDir(), device.getId(), executionContext.getOutputDir(), scriptFilePath },
                outFile, errFile);
    }
}
