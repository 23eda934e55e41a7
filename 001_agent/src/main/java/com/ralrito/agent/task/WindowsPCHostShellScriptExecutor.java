/*
 * Runs a Windows script named by the task's ScriptFile parameter and turns its outcome into a
 * device task result. execute resolves the script path and checks that the file exists and that
 * the output directory can be made. It then calls executeScript, which builds the cmd.exe command
 * through createScriptCommand and runs it. The shared result object starts as Passed and is
 * downgraded to Failed or Aborted along the way.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;

import java.io.File;
import java.io.IOException;

public class WindowsPCHostShellScriptExecutor extends DeviceTaskExecutorBase {
    /**
     * Key in the task parameter map for the script path, which may be absolute or relative to the
     * task working directory.
     */
    private static final String SCRIPTFILE_PARAMETER_NAME = "ScriptFile";

    public WindowsPCHostShellScriptExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
        super(platformServices);
    }

    /**
     * Runs the script from the working dir with device id and directories exported as environment variables.
     */
    protected JavaRuntimeCommandExecutor createScriptCommand(IExecutionContext executionContext, ISmartDevice device,
                                                             String scriptFilePath, String outFile, String errFile) {
        // Each SET runs straight into && with no space, because cmd's SET keeps trailing spaces in
        // the value. The script runs last, after the CD, so relative paths inside it resolve
        // against the working directory.
        String command = String.format(
                "cmd.exe /c CD \"%s\"&& SET Testude365DeviceId=%s&& SET Testude365WorkingDir=%s&& SET Testude365OutputDir=%s&& \"%s\"",
                executionContext.getTaskWorkingDir(),
                device.getId(),
                executionContext.getTaskWorkingDir(),
                executionContext.getOutputDir(),
                scriptFilePath);
        return new JavaRuntimeCommandExecutor(command, outFile, errFile);
    }

    private void executeScript(IExecutionContext executionContext,
                               ICancellationToken cancellationToken,
                               IDeviceTask task,
                               final DeviceTaskExecutionResult result,
                               ISmartDevice device,
                               String scriptFilePath,
                               String scriptFile) {
        // Log files sit in the output directory and are named after the task id, e.g. task "t1"
        // gives t1_out.log and t1_err.log.
        JavaRuntimeCommandExecutor executor = createScriptCommand(executionContext, device, scriptFilePath,
                new File(executionContext.getOutputDir(), task.getId() + "_out.log").getAbsolutePath(),
                new File(executionContext.getOutputDir(), task.getId() + "_err.log").getAbsolutePath());
        try {
            // The first callback marks the result Aborted with an abort count of 1; the second
            // only posts a progress message.
            executor.execute(cancellationToken, new Runnable() {
                @Override
                public void run() {
                    sendMessage("Execution was cancelled. Cancelling...");
                    result.setResultLevel(ResultLevel.Aborted);
                    result.setAbortCount(1);
                    result.setMessage("Execution is aborted.");
                }
            }, new Runnable() {
                @Override
                public void run() {
                    sendMessage("Still running...");
                }
            });
        } catch (IOException e) {
            // The script could not be started, so the task counts as aborted rather than failed,
            // and the method returns before reading the return code.
            result.setResultLevel(ResultLevel.Aborted);
            result.setAbortCount(1);
            result.setMessage("Unable to execute the script. ScriptFile=%s, Exception: %s", scriptFile, e.getMessage());
            return;
        }
        // Any nonzero exit code fails the task and is kept as the error code; the message shows it
        // as four hex digits, e.g. 1 becomes 0x0001.
        if (executor.getReturnCode() != 0) {
            result.setResultLevel(ResultLevel.Failed);
            result.setFailCount(1);
            result.setMessage("Script exits with 0x%04X.", executor.getReturnCode());
            result.setErrorCode(executor.getReturnCode());
        }
    }

    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext,
                                             ISmartDevice device,
                                             IDeviceTask task,
                                             ICancellationToken cancellationToken) {
        // Starting as Passed lets the check at the end tell whether any step downgraded the
        // result.
        final DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed);

        if (verifyRequiredParameter(task, SCRIPTFILE_PARAMETER_NAME, result)) {
            final String scriptFile = task.getParameters().get(SCRIPTFILE_PARAMETER_NAME);
            String scriptFilePath = null;
            // A relative name resolves against the task working directory, e.g. "run.cmd" with
            // working dir C:\work becomes C:\work\run.cmd.
            if (new File(scriptFile).isAbsolute()) {
                scriptFilePath = scriptFile;
            } else {
                scriptFilePath = new File(executionContext.getTaskWorkingDir(), scriptFile).getAbsolutePath();
            }
            if (!new File(scriptFilePath).exists()) {
                result.setResultLevel(ResultLevel.Failed);
                result.setFailCount(1);
                result.setMessage("Cannot find the script file or it is not accessible. Parameters: ScriptFile=%s",
                        scriptFile);
            } else {
                if (createOutputDirectory(executionContext, result)) {
                    executeScript(executionContext, cancellationToken, task, result, device, scriptFilePath, scriptFile);
                }
            }
        }

        // Only a result still at Passed gets a pass count, so failed or aborted results never
        // carry one.
        if (result.getResultLevel() == ResultLevel.Passed) {
            result.setPassCount(1);
        }
        return result;
    }
}
