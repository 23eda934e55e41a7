/*
 * Runs the Android monkey tool on a PC-attached device as a device task and turns its output into
 * result details. verifyParameters must run first: it builds the monkey argument string from one
 * of three task parameters, reads the event count from its last token and reads the optional log
 * level into the protected fields. execute keeps the device connection state monitor suppressed
 * through a background refresh loop while the shell command runs, scans each output chunk for
 * crash and ANR markers, keeps the output tail, and reports a fatal failure when the monkey does
 * not finish. rebootDevice stops a run by rebooting under the same suppression.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.Log;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.google.common.io.Files;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.AgentCommand;
import com.ralrito.agent.extension.AgentCommandRejectedException;
import com.ralrito.agent.extension.AutoExpiringActionRefreshToken;
import com.ralrito.agent.extension.CancellationTokenSource;
import com.ralrito.agent.extension.DeviceActionException;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;
import com.ralrito.agent.ObjectMapperHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class PCHostedAndroidDeviceMonkeyTestExecutorBase extends PCHostedAndroidDeviceExecutorBase {
    /**
     * Task parameter keys. getArgumentString checks ConfigText first, then RawConfig, then
     * RawConfigFile, and uses the first one that is non-empty.
     */
    private static final String RAWCONFIG_PARAMETER_NAME = "RawConfig";
    private static final String RAWCONFIGFILE_PARAMETER_NAME = "RawConfigFile";
    private static final String CONFIGTEXT_PARAMETER_NAME = "ConfigText";
    private static final String LOGLEVEL_PARAMETER_NAME = "LogLevel";

    /**
     * Upper bound, in characters, on how much of the most recent shell output is kept for the
     * end-of-run checks in execute.
     */
    private static final int MAX_OUTPUT_BUFFER = 1000;

    /**
     * Holds at most MAX_OUTPUT_BUFFER characters, always the newest ones, so that markers printed
     * at the end of a run can still be found after a long run.
     */
    protected StringBuilder mLatestShellOutput = new StringBuilder(MAX_OUTPUT_BUFFER);

    /**
     * Set by verifyParameters from the last token of mArgsString; a value of 0 makes verification
     * fail.
     */
    protected int mEventCount = 0;
    protected String mArgsString = null;
    protected Log.LogLevel mLogLevel = Log.LogLevel.ERROR;

    /**
     * Counters that grow by one for each crash, ANR, runtime error and fatal failure reported
     * through sendResultDetail.
     */
    protected int mAnrCount = 0;
    protected int mRuntimeErrCount = 0;
    protected int mCrashCount = 0;
    protected int mFatalErrCount = 0;

    public PCHostedAndroidDeviceMonkeyTestExecutorBase(IDeviceTaskExecutorPlatformServices platformServices) {
        super(platformServices);
    }

    /**
     * Returns null when the JSON cannot be parsed, and marks the result as aborted with an abort
     * count of 1 so that the caller can tell why no arguments were built.
     */
    private AndroidMonkeyTestConfig getTestConfig(String configText, DeviceTaskExecutionResult result) {
        AndroidMonkeyTestConfig config = null;
        try {
            config = ObjectMapperHelper.parseJson(configText, AndroidMonkeyTestConfig.class);
        } catch (IOException e) {
            result.setResultLevel(ResultLevel.Aborted);
            result.setAbortCount(1);
            result.setMessage("Unable to parse the config.");
        }

        return config;
    }

    /**
     * Wraps a value in single quotes for the device shell and writes each embedded quote as close,
     * escaped quote, reopen; for example it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Turns the JSON config into monkey command-line options, each followed by a space, and
     * appends the event count last; for example two packages, a throttle of 100 and a count of 500
     * give -p 'a' -p 'b' --throttle 100 500.
     */
    private String buildCommand(AndroidMonkeyTestConfig testConfig) {
        StringBuilder command = new StringBuilder();
        // Free-text values such as packages, categories and list file paths are shell-quoted,
        // while numeric values are appended as they are.
        if (testConfig.getPackages() != null && testConfig.getPackages().length > 0) {
            for (String allowedPackage : testConfig.getPackages()) {
                command.append("-p " + shellQuote(allowedPackage) + " ");
            }
        }
        if (testConfig.getCategories() != null && testConfig.getCategories().length > 0) {
            for (String mainCategory : testConfig.getCategories()) {
                command.append("-c " + shellQuote(mainCategory) + " ");
            }
        }
        // Boolean options are appended only when their getter returns true, and the getters are
        // read as primitives here.
        if (testConfig.getIgnoreCrashes()) {
            command.append("--ignore-crashes ");
        }
        if (testConfig.getIgnoreNatvieCrashes()) {
            command.append("--ignore-native-crashes ");
        }
        if (testConfig.getIgnoreSecurityExceptions()) {
            command.append("--ignore-security-exceptions ");
        }
        if (testConfig.getIgnoreTimeouts()) {
            command.append("--ignore-timeouts ");
        }
        if (testConfig.getMonitorNatvieCrashes()) {
            command.append("--monitor-native-crashes ");
        }
        if (testConfig.getKillProcessAfterError()) {
            command.append("--kill-process-after-error ");
        }
        if (testConfig.getHprof()) {
            command.append("--hprof ");
        }
        // Percentages and the other numeric options are left out when null, so the monkey uses its
        // own defaults for them.
        if (testConfig.getTouchPercentage() != null) {
            command.append("--pct-touch " + testConfig.getTouchPercentage() + " ");
        }
        if (testConfig.getMotionPercentage() != null) {
            command.append("--pct-motion " + testConfig.getMotionPercentage() + " ");
        }
        if (testConfig.getTrackBallPercentage() != null) {
            command.append("--pct-trackball " + testConfig.getTrackBallPercentage() + " ");
        }
        if (testConfig.getSysKeysPercentage() != null) {
            command.append("--pct-syskeys " + testConfig.getSysKeysPercentage() + " ");
        }
        if (testConfig.getNavPercentage() != null) {
            command.append("--pct-nav " + testConfig.getNavPercentage() + " ");
        }
        if (testConfig.getMajorNavPercentage() != null) {
            command.append("--pct-majornav " + testConfig.getMajorNavPercentage() + " ");
        }
        if (testConfig.getAppSwitchPercentage() != null) {
            command.append("--pct-appswitch " + testConfig.getAppSwitchPercentage() + " ");
        }
        if (testConfig.getFlipPercentage() != null) {
            command.append("--pct-flip " + testConfig.getFlipPercentage() + " ");
        }
        if (testConfig.getAnyEventPercentage() != null) {
            command.append("--pct-anyevent " + testConfig.getAnyEventPercentage() + " ");
        }
        if (testConfig.getPinchZoomPercentage() != null) {
            command.append("--pct-pinchzoom " + testConfig.getPinchZoomPercentage() + " ");
        }
        if (testConfig.getBlackListFile() != null && !testConfig.getBlackListFile().isEmpty()) {
            command.append("--pkg-blacklist-file " + shellQuote(testConfig.getBlackListFile()) + " ");
        }
        if (testConfig.getWhiteListFile() != null && !testConfig.getWhiteListFile().isEmpty()) {
            command.append("--pkg-whitelist-file " + shellQuote(testConfig.getWhiteListFile()) + " ");
        }
        if (testConfig.getWaitDbg()) {
            command.append("--wait-dbg ");
        }
        if (testConfig.getDbgNoEvents()) {
            command.append("--dbg-no-events ");
        }
        if (testConfig.getPort() != null) {
            command.append("--port " + testConfig.getPort() + " ");
        }
        if (testConfig.getSeed() != null) {
            command.append("-s " + testConfig.getSeed() + " ");
        }
        if (testConfig.getThrottle() != null) {
            command.append("--throttle " + testConfig.getThrottle() + " ");
        }
        if (testConfig.getRandomizeThrottle()) {
            command.append("--randomize-throttle ");
        }
        if (testConfig.getProfileWait() != null) {
            command.append("--profile-wait " + testConfig.getProfileWait() + " ");
        }
        if (testConfig.getDeviceSleepTime() != null) {
            command.append("--device-sleep-time " + testConfig.getDeviceSleepTime() + " ");
        }
        if (testConfig.getScriptLog()) {
            command.append("--script-log ");
        }
        if (testConfig.getRandomizeScript()) {
            command.append("--randomize-script ");
        }
        if (testConfig.getBugReport()) {
            command.append("--bugreport ");
        }
        if (testConfig.getPeriodicBugReport()) {
            command.append("--periodic-bugreport ");
        }

        // The count must stay the final token, because verifyParameters reads the event count from
        // the text after the last space.
        command.append(testConfig.getCount());

        return command.toString();
    }

    /**
     * Returns null whenever the result has been marked aborted, either because no source is given,
     * the config does not parse, or the file is missing or unreadable. Otherwise it returns the
     * argument string to pass to the monkey.
     */
    protected String getArgumentString(IExecutionContext executionContext,
            IDeviceTask task,
            DeviceTaskExecutionResult result) {
        String configText = task.getParameters().get(CONFIGTEXT_PARAMETER_NAME);
        String argsString = null;
        // A non-empty ConfigText takes priority even if it fails to parse; in that case RawConfig
        // and RawConfigFile are not tried.
        if (configText != null && !configText.isEmpty()) {
            AndroidMonkeyTestConfig testConfig = getTestConfig(configText, result);
            if (testConfig != null) {
                argsString = buildCommand(testConfig);
            }
        } else {
            // RawConfig is used exactly as given, without quoting or validation.
            String rawConfig = task.getParameters().get(RAWCONFIG_PARAMETER_NAME);
            if (rawConfig != null && !rawConfig.isEmpty()) {
                argsString = rawConfig;
            } else {
                // A relative path is resolved against the task working directory, not against the
                // agent's current directory.
                String configFilePath = task.getParameters().get(RAWCONFIGFILE_PARAMETER_NAME);
                if (configFilePath != null && !configFilePath.isEmpty()) {
                    File configFile = new File(configFilePath);
                    if (!configFile.isAbsolute()) {
                        configFile = new File(executionContext.getTaskWorkingDir(), configFilePath);
                    }
                    if (!configFile.exists()) {
                        result.setResultLevel(ResultLevel.Aborted);
                        result.setAbortCount(1);
                        result.setMessage(String.format(
                                "The config file does not exist or is not accessible. ConfigFile=%s", configFilePath));
                    } else {
                        StringBuilder content = new StringBuilder();
                        // The file is read as UTF-8, and its lines are joined with single spaces
                        // and trimmed, so arguments may be spread over several lines.
                        try(BufferedReader reader = Files.newReader(configFile, StandardCharsets.UTF_8)) {
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                content.append(line + " ");
                            }

                            argsString = content.toString().trim();
                        } catch (IOException e) {
                            result.setResultLevel(ResultLevel.Aborted);
                            result.setAbortCount(1);
                            result.setMessage(String.format("Failed to read config file. Error: %s", e.getMessage()));
                        }
                    }
                } else {
                    result.setResultLevel(ResultLevel.Aborted);
                    result.setAbortCount(1);
                    result.setMessage("No valid configuration is specified.");
                }
            }
        }

        return argsString;
    }

    /**
     * Reports one Failed detail for each "// CRASH: " marker in the chunk and calls itself on the
     * text after that marker, so a chunk holding three markers counts three crashes.
     */
    private void processCrash(String output) {
        if (output.contains("// CRASH: ")) {
            output = output.substring(output.indexOf("// CRASH: ") + "// CRASH: ".length());
            // The detail is everything after the marker, including any later lines, with every "//
            // " prefix removed.
            String crash = output.replace("// ", "");
            sendResultDetail(
                    AndroidMonkeyTestErrorType.Crash.value(),
                    ResultLevel.Failed,
                    crash);
            mCrashCount++;
            processCrash(output);
        }
    }

    /**
     * Reports one Failed detail for each "// NOT RESPONDING: " marker in the chunk and recurses on
     * the remaining text, in the same way as processCrash.
     */
    private void processAnr(String output) {
        if (output.contains("// NOT RESPONDING: ")) {
            output = output.substring(output.indexOf("// NOT RESPONDING: ") + "// NOT RESPONDING: ".length());
            if (output.contains("ANR in ")) {
                // The 7 is the length of "ANR in ", so the text left starts right after that
                // phrase.
                output = output.substring(output.indexOf("ANR in ") + 7);
            }

            String error = null;
            // Only the text up to the first platform line separator becomes the detail; if there
            // is no separator, the whole remainder is used.
            if (output.contains(System.lineSeparator())) {
                error = output.substring(0, output.indexOf(System.lineSeparator()));
            } else {
                error = output;
            }

            if(error.startsWith(" RESPONDING:"))
                sendMessage(error);

            sendResultDetail(
                    AndroidMonkeyTestErrorType.Anr.value(),
                    ResultLevel.Failed,
                    error);
            mAnrCount++;
            processAnr(output);
        }
    }

    /**
     * Both scans look at each chunk on its own, so a marker split across two chunks is not
     * detected.
     */
    private void processOutput(String output) {
        processCrash(output);
        processAnr(output);
    }

    /**
     * Called for Android runtime error log text; it records the text as a Failed detail and counts
     * it in mRuntimeErrCount.
     */
    @Override
    protected void onRuntimeError(String log) {
        sendResultDetail(
                AndroidMonkeyTestErrorType.AndroidRuntime.value(),
                ResultLevel.Failed,
                log);
        mRuntimeErrCount++;
    }

    /**
     * Records failures in result only when the task has not been cancelled. Cancellation makes the
     * receiver stop the shell command, and then no fatal detail is sent.
     */
    protected void execute(IExecutionContext executionContext,
            PCHostedAndroidDevice androidDevice,
            IDeviceTask task,
            ICancellationToken cancellationToken,
            String command,
            DeviceTaskExecutionResult result) {
        String message = null;
        // This source belongs only to the refresh loop below and is cancelled in the finally
        // block, so the loop stops on every exit path.
        final CancellationTokenSource refresherCTS = new CancellationTokenSource();
        final ICancellationToken refresherCT = refresherCTS.getToken();
        try {
            try {
                final AutoExpiringActionRefreshToken token =
                        executionContext.sendAgentCommand(AgentCommand.SuppressDeviceConnectionStateMonitor,
                                task.getDeviceId(),
                                null);
                // The loop runs on the platform executor and refreshes the suppression token every
                // half refresh period, so the token does not expire while the monkey keeps the
                // device busy.
                mPlatformServices.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        while (!refresherCT.isCancellationRequested()) {
                            token.refresh();
                            GenUtil.sleep(token.getRefreshPeriod() / 2);
                        }
                    }
                });
            } catch (AgentCommandRejectedException e) {
                message = String.format("Failed to suppress device connection state monitor. Error:%s", e.getMessage());
            }

            // Only run the monkey once the connection state monitor is suppressed.
            if (message == null) {
                // Each output chunk is saved to the task output directory under the id_monkeytest
                // name, scanned for errors, and added to the rolling tail buffer.
                BufferedAndroidShellOutputReceiver receiver = new BufferedAndroidShellOutputReceiver() {
                    @Override
                    public void onOutputGenerated(String output) {
                        saveShellOutput(executionContext.getOutputDir(),
                                task.getId() + "_monkeytest",
                                output);
                        processOutput(output);
                        // When the buffer would grow past the limit, only the last
                        // MAX_OUTPUT_BUFFER characters of old plus new text are kept; for example
                        // 900 held plus 300 new gives 1200, and the first 200 are dropped.
                        if (mLatestShellOutput.length() + output.length() > MAX_OUTPUT_BUFFER) {
                            String newOutput = mLatestShellOutput.toString() + output;
                            mLatestShellOutput = new StringBuilder(MAX_OUTPUT_BUFFER);
                            mLatestShellOutput.append(newOutput.substring(newOutput.length() - MAX_OUTPUT_BUFFER));
                        } else {
                            mLatestShellOutput.append(output);
                        }
                    }

                    @Override
                    public boolean isCancelled() {
                        return cancellationToken.isCancellationRequested();
                    }
                };

                Date start = new Date();
                // The shell timeout is the task timeout plus one minute, given in minutes.
                androidDevice.getDevice().executeShellCommand(command,
                        receiver,
                        task.getTimeout() + 1,
                        TimeUnit.MINUTES);

                // The monkey prints this line when the package and category filters leave no
                // activity to launch.
                if (mLatestShellOutput.indexOf("** No activities found to run, monkey aborted.") >= 0) {
                    message = "No valid packages to run monkey according to configuration.";
                } else if (mLatestShellOutput.indexOf("Events injected: ") < 0) {
                    GenUtil.sleep(10000);
                    androidDevice.waitForDevice(180);
                    if (!cancellationToken.isCancellationRequested()) {
                        // hasDeviceRebootAfter compares the device's reboot state with the time
                        // taken just before the shell command; the message is firmer when a reboot
                        // is confirmed.
                        if (hasDeviceRebootAfter(androidDevice, start)) {
                            message = "Running monkey test on device failed. Device has experienced an unexpected reboot.";
                        } else {
                            message = "Running monkey test on device failed. Device may have experienced an unexpected reboot.";
                        }
                    }
                }
            }
        } catch (TimeoutException e) {
            message = String.format("Running monkey test on device timeout. Exception: %s", e.getMessage());
        } catch (AdbCommandRejectedException e) {
            message = String.format("Running monkey test on device failed. The shell command is rejected. Exception: %s", e.getMessage());
        } catch (ShellCommandUnresponsiveException e) {
            message = String.format("Running monkey test on device failed. The shell command is unreponsive. Exception: %s", e.getMessage());
        } catch (Exception e) {
            // Catch any other exception.
            message = String.format("Running monkey test on device failed. Exception: %s", e.getMessage());
        } finally {
            refresherCTS.cancel();
        }

        // Every failure path above, including exceptions, leads here as a single Failed result
        // with one fatal detail.
        if (!cancellationToken.isCancellationRequested()) {
            if (message != null) {
                result.setResultLevel(ResultLevel.Failed);
                result.setFailCount(1);
                result.setMessage(message);

                sendResultDetail(
                        AndroidMonkeyTestErrorType.Fatal.value(),
                        ResultLevel.Failed,
                        message);
                mFatalErrCount++;
            }
        }
    }

    /**
     * Keeps the connection state monitor suppressed while the device reboots, so that the reboot
     * is not treated as a lost device. If suppression is refused, it sends a message and returns
     * without rebooting.
     */
    protected void rebootDevice(IExecutionContext executionContext,
            ISmartDevice device,
            IDeviceTask task)  throws TaskCancelledException {
        sendMessage("Rebooting device to stop monkey test execution...");
        final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        final ICancellationToken cancellationToken = cancellationTokenSource.getToken();
        try {
            final AutoExpiringActionRefreshToken token = executionContext.sendAgentCommand(AgentCommand.SuppressDeviceConnectionStateMonitor,
                    task.getDeviceId(),
                    null);
            mPlatformServices.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    while (!cancellationToken.isCancellationRequested()) {
                        token.refresh();
                        GenUtil.sleep(token.getRefreshPeriod() / 2);
                    }
                }
            });
        } catch (AgentCommandRejectedException e) {
            sendMessage("Failed to suppress device connection state monitor. Error:%s",
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            return;
        }

        try {
            device.rebootDevice();
            // A 30 second pause before waiting gives the device time to go down, so the wait does
            // not see it as still up.
            GenUtil.sleep(30 * 1000L);

            if (device.waitForDevice(90)) {
                sendMessage("Rebooting device succeeded.");
            } else {
                sendMessage("Rebooting device failed. Device failed to boot up in 2 minutes. Stop waiting.");
            }
        } catch (DeviceActionException e) {
            sendMessage("Failed to reboot device. Error:%s", e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            return;
        } finally {
            // Stops the refresh loop on success, on failure and on exception alike.
            cancellationTokenSource.cancel();
        }
    }

    /**
     * Must run before execute, because it fills mArgsString, mEventCount and mLogLevel. It returns
     * true only when arguments were built, the last token is a non-zero integer and any given log
     * level is recognised.
     */
    protected boolean verifyParameters(IExecutionContext executionContext,
            IDeviceTask task,
            DeviceTaskExecutionResult result) {
        mArgsString = getArgumentString(executionContext, task, result);
        if (mArgsString != null) {
            try {
                // Takes the text after the last space; for example "-p 'a' --throttle 100 500"
                // gives 500. A token that is not a number gives 0 and fails verification.
                mEventCount = Integer.parseInt(mArgsString.substring(mArgsString.lastIndexOf(" ") + 1));
            } catch (NumberFormatException e) {
                mEventCount = 0;
            }
            if (mEventCount != 0) {
                String logLevelString = task.getParameters().get(LOGLEVEL_PARAMETER_NAME);
                if (logLevelString != null && !logLevelString.isEmpty()) {
                    // The log level is matched first by its full name and then by its letter form;
                    // only when both fail is the task aborted.
                    mLogLevel = Log.LogLevel.getByString(logLevelString);
                    if (mLogLevel == null) {
                        mLogLevel = Log.LogLevel.getByLetterString(logLevelString);
                    }
                    if (mLogLevel == null) {
                        result.setAbortCount(1);
                        result.setResultLevel(ResultLevel.Aborted);
                        result.setMessage("Invalid log level: " + logLevelString);
                        return false;
                    }
                }

                return true;
            } else {
                result.setResultLevel(ResultLevel.Aborted);
                result.setAbortCount(1);
                result.setMessage("Invalid configuration for monkey test. Configuration=" + mArgsString);
            }
        }

        return false;
    }
}
