/*
 * Starts an Android activity on a PC-attached device with an adb shell "am start" command and
 * turns the outcome into a DeviceTaskExecutionResult. execute runs a chain of checks (device type,
 * required parameters, package installed, activity present) that stops at the first false. It then
 * runs the command while the base class's runtime-error and logcat listeners are active. The
 * listeners are started before the command and stopped in a finally block, after which shell
 * output and logs are saved under the execution's output directory with the name "startactivity".
 * The shell output and then the runtime error text decide whether the task failed.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.Log;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;
import com.ralrito.agent.extension.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class PCHostedAndroidDeviceStartActivityExecutor extends PCHostedAndroidDeviceExecutorBase {
    /**
     * Parameter keys read from the task's parameter map; the same names also appear in the failure
     * messages.
     */
    private final static String PACKAGE_PARAMETER_NAME = "PackageName";
    private final static String ACTIVITY_PARAMETER_NAME = "Activity";
    private final static String EXTRAARGS_PARAMETER_NAME = "ExtraArgs";
    public PCHostedAndroidDeviceStartActivityExecutor(IDeviceTaskExecutorPlatformServices platformServices)
    {
        super(platformServices);
    }

    /**
     * Treats the shell output as a failure when it contains "Error" or
     * "java.lang.SecurityException"; null or empty output passes. On failure it marks the result
     * Failed with one failure and returns false. With more than two lines the message drops the
     * first line: for "Starting: X\nError A\nError B" the text from the line break after
     * "Starting: X" onward is reported, while one- or two-line output is reported whole.
     */
    private boolean verifyOutput(DeviceTaskExecutionResult result, String output, String packageName, String activity) {
        if (output != null && !output.isEmpty() && (output.contains("Error") || output.contains("java.lang.SecurityException"))) {
            result.setResultLevel(ResultLevel.Failed);
            result.setFailCount(1);
            // The split only measures the first line; the substring below still keeps the original
            // line breaks of the rest.
            String[] lines = output.split("\\r?\\n");
            if (lines.length > 2)
                result.setMessage("Starting activity on device failed. Parameters: %s=%s, %s=%s, Error: %s",
                    this.PACKAGE_PARAMETER_NAME, packageName, this.ACTIVITY_PARAMETER_NAME, activity, output.substring(lines[0].length()));
            else
                result.setMessage("Starting activity on device failed. Parameters: %s=%s, %s=%s, Error: %s",
                    this.PACKAGE_PARAMETER_NAME, packageName, this.ACTIVITY_PARAMETER_NAME, activity, output);

            return false;
        }

        return true;
    }

    /**
     * Scans the collected runtime error text for a RuntimeException saying an activity of this
     * package could not be started; null, empty, or text without that pattern passes and returns
     * true.
     */
    private boolean verifyErrorLog(DeviceTaskExecutionResult result, String error, String packageName, String activity) {
        if (error != null && error.length() > 0) {
            // The pattern ends with the package name right after the opening brace, so it matches
            // any activity in that package, not only the requested one.
            String errorPattern1 = String.format("java.lang.RuntimeException: Unable to start activity ComponentInfo{%s", packageName);
            String pattern = null;
            if (error.contains(errorPattern1))
                pattern = errorPattern1;

            if (pattern != null) {
                result.setResultLevel(ResultLevel.Failed);
                result.setFailCount(1);
                // Cuts everything before the first match so the reported trace starts at the
                // exception line.
                error = error.substring(error.indexOf(pattern));
                String[] errorLines = error.split("\\r?\\n");
                StringBuilder sb = new StringBuilder();
                sb.append(errorLines[0] + Util.serverLineSeparator());
                int i = 1;
                // Keeps the exception line plus the contiguous stack lines after it, those
                // starting with a tab or "Caused by". For "RuntimeException...", "\tat A", "Caused
                // by: B", "\tat C", "I/other" the first four are kept and the loop stops at the
                // fifth.
                for (; i < errorLines.length; i++) {
                    if (errorLines[i].startsWith("\t") || errorLines[i].startsWith("Caused by")) {
                        sb.append(errorLines[i] + Util.serverLineSeparator());
                    }
                    else
                        break;
                }

                result.setResultLevel(ResultLevel.Failed);
                result.setFailCount(1);
                result.setMessage("Starting activity on device failed. Parameters: %s=%s, %s=%s, Error: %s",
                        this.PACKAGE_PARAMETER_NAME, packageName, this.ACTIVITY_PARAMETER_NAME, activity, sb.toString());
                return false;
            }
        }

        return true;
    }

    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext,
                                             ISmartDevice device,
                                             IDeviceTask task,
                                             ICancellationToken cancellationToken) throws TaskCancelledException {
        // The result begins as Passed; each step below can downgrade it, and the pass count at the
        // end depends on it still being Passed.
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed);

        // The && chain short-circuits, so a later check runs only after every earlier one returned
        // true.
        if(this.verifyDeviceType(device, result) &&
            this.verifyRequiredParameter(task, this.PACKAGE_PARAMETER_NAME, result) &&
            this.verifyRequiredParameter(task, this.ACTIVITY_PARAMETER_NAME, result)) {

            String extraArgs = null;
            if (task.getParameters().containsKey(this.EXTRAARGS_PARAMETER_NAME))
                extraArgs = task.getParameters().get(this.EXTRAARGS_PARAMETER_NAME);

            PCHostedAndroidDevice androidDevice = (PCHostedAndroidDevice)device;
            String packageName = task.getParameters().get(this.PACKAGE_PARAMETER_NAME);

            if (this.verifyPackageInstalled(androidDevice, packageName, result)) {
                String activity = task.getParameters().get(this.ACTIVITY_PARAMETER_NAME);

                if (this.verifyActivityExists(androidDevice.getDevice(), packageName, activity, result)) {
                    // With PackageName "com.example", Activity ".Main" and ExtraArgs "-W" the
                    // command becomes "am start -n com.example/.Main -W"; null or empty ExtraArgs
                    // adds nothing.
                    String command = String.format("am start -n %s/%s", packageName, activity);
                    if (extraArgs != null && !extraArgs.isEmpty()) {
                        command += " "+ extraArgs;
                    }

                    CollectingOutputReceiver receiver = new CollectingOutputReceiver();
                    try {
                        // Listeners are started before the command so errors raised while the
                        // activity launches are captured.
                        super.startListenRuntimeError(executionContext.getOutputDir(), "startactivity", androidDevice);
                        super.startListenLogCatLog(executionContext.getOutputDir(), "startactivity", androidDevice, Log.LogLevel.DEBUG);
                        // The task timeout is read as minutes and one minute is added, so a
                        // timeout of 10 allows 11 minutes.
                        androidDevice.getDevice().executeShellCommand(command, receiver, task.getTimeout() + 1, TimeUnit.MINUTES);
                        // Sleeps five seconds while the listeners are still running, so output
                        // emitted shortly after the launch is collected before the finally block
                        // stops them.
                        GenUtil.sleep(5000L);
                    }
                    catch (TimeoutException e) {
                        result.setFailCount(1);
                        result.setResultLevel(ResultLevel.Failed);
                        result.setMessage("Starting activity on device timeout. Parameters: %s=%s, %s=%s, %s=%s, Exception: %s",
                            this.PACKAGE_PARAMETER_NAME,
                            packageName,
                            this.ACTIVITY_PARAMETER_NAME,
                            activity,
                            this.EXTRAARGS_PARAMETER_NAME,
                            extraArgs == null ? "<null>" : extraArgs,
                            e.getMessage());
                        return result;
                    }
                    catch (AdbCommandRejectedException e) {
                        result.setFailCount(1);
                        result.setResultLevel(ResultLevel.Failed);
                        result.setMessage("Starting activity on device failed. The shell command is rejected. Parameters: %s=%s, %s=%s, Exception: %s",
                            this.PACKAGE_PARAMETER_NAME,
                            packageName,
                            this.ACTIVITY_PARAMETER_NAME,
                            activity,
                            e.getMessage());
                        return result;
                    }
                    catch (ShellCommandUnresponsiveException e) {
                        result.setFailCount(1);
                        result.setResultLevel(ResultLevel.Failed);
                        result.setMessage("Starting activity on device failed. The shell command is unreponsive. Parameters: %s=%s, %s=%s, Exception: %s",
                            this.PACKAGE_PARAMETER_NAME,
                            packageName,
                            this.ACTIVITY_PARAMETER_NAME,
                            activity,
                            e.getMessage());
                        return result;
                    }
                    catch (IOException e) {
                        result.setFailCount(1);
                        result.setResultLevel(ResultLevel.Failed);
                        result.setMessage("Starting  activity on device failed. Parameters: %s=%s, %s=%s, Exception: %s",
                            this.PACKAGE_PARAMETER_NAME,
                            packageName,
                            this.ACTIVITY_PARAMETER_NAME,
                            activity,
                            e.getMessage());
                        return result;
                    }
                    finally {
                        // Listeners are stopped before saving so the saved files hold everything
                        // collected during the run; the boolean results of the save calls do not
                        // change the result.
                        super.stopListenLogCatLog();
                        super.stopListenRuntimeError();

                        if (!this.saveShellOutput(executionContext.getOutputDir(), "startactivity", receiver.getOutput())) {
                        }

                        if (!this.saveLogCatLogs(executionContext.getOutputDir(), "startactivity")) {
                        }

                        if (!this.saveLogCatErrorLogs(executionContext.getOutputDir(), "startactivity")) {
                        }

                        if (!this.saveAndroidRuntimeError(executionContext.getOutputDir(), "startactivity")) {
                        }
                    }

                    // The runtime error text is checked only when the shell output passed, so at
                    // most one of the two checks writes a failure message; mRuntimeError is
                    // inherited from the base class.
                    if (!verifyOutput(result, receiver.getOutput(), packageName, activity)) {
                    }
                    else if (!verifyErrorLog(result, mRuntimeError.toString(), packageName, activity)) {
                    }
                }
            }
        }

        // Also reached when an early check failed; the pass count is set only if nothing
        // downgraded the level.
        if (result.getResultLevel() == ResultLevel.Passed) {
            result.setPassCount(1);
        }

        return result;
    }
}
