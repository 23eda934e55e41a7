/*
 * Runs a UiAutomator test jar on a PC-hosted Android device and turns the shell output into pass,
 * fail and abort counts. execute checks the device and the JarFile parameter, resolves the test
 * jar and any comma-separated dependency jars against the task working directory, and hands them
 * to installJars, which pushes each one to /data/local/tmp/. It then builds a uiautomator runtest
 * command from the bare jar names, adds the optional -c classes and extra arguments, creates the
 * output directory and calls runTest. runTest collects the whole shell output and passes it to
 * processResult, which saves it, sets the overall result from the summary line and calls
 * getResultsV3 to report each test case through parseTestCaseResult.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.SyncException;
import com.android.ddmlib.TimeoutException;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PCHostedAndroidDeviceUiAutomatorTestExecutor extends PCHostedAndroidDeviceExecutorBase {
   
    /**
     * Device directory that every jar is pushed to; the runtest command refers to the jars only by
     * bare file name, so this path and the command must stay in step.
     */
    private final static String DEVICE_TMP_PATH = "/data/local/tmp/";
    /**
     * Task parameter keys: JarFile is required, Dependencies is a comma-separated list of jar
     * paths, Classes is passed after -c, and ExtraArgs is appended to the command as given.
     */
    private final static String TESTJAR_PARAMETER_NAME = "JarFile";
    private final static String DEPJARS_PARAMETER_NAME = "Dependencies";
    private final static String CLASSES_PARAMETER_NAME = "Classes";
    private final static String EXTRAARGS_PARAMETER_NAME = "ExtraArgs";

    public PCHostedAndroidDeviceUiAutomatorTestExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
        super(platformServices);
    }
    
    /**
     * Pushes the test jar and then each dependency to DEVICE_TMP_PATH under its base file name,
     * replacing any file already at that path. The first failed push marks the result Failed with
     * one failure and the exception message and returns false; true is returned only when every
     * push succeeds. A null or empty dependency list pushes only the test jar, and two paths with
     * the same base name land on the same device path, the later push replacing the earlier.
     */
    private boolean installJars(PCHostedAndroidDevice androidDevice, String testJarFilePath, ArrayList<String> dependencyPaths, DeviceTaskExecutionResult result) {       
        try {                               
            //force push the test jar
            androidDevice.getDevice().pushFile(testJarFilePath, DEVICE_TMP_PATH + new File(testJarFilePath).getName());
            
        } catch (TimeoutException | AdbCommandRejectedException | IOException | SyncException e) {
            result.setResultLevel(ResultLevel.Failed);
            result.setFailCount(1);
            result.setMessage("Failed to install test Jar '%s' to the device. Exception occured. Exception: %s", testJarFilePath, e.getMessage());
            return false;
        }
        
        if ((dependencyPaths != null) && (!dependencyPaths.isEmpty())) {
            for (String path: dependencyPaths) {
                try {
                    //force push the dependent file
                    androidDevice.getDevice().pushFile(path, DEVICE_TMP_PATH + new File(path).getName());
                    
                } catch (TimeoutException | AdbCommandRejectedException | IOException | SyncException e) {
                    result.setResultLevel(ResultLevel.Failed);
                    result.setFailCount(1);
                    result.setMessage("Failed to install dependency Jar '%s' to the device. Exception occured. Exception: %s", path, e.getMessage());
                    return false;
                }
            }
        }  
        
        return true;
    }
    
    /**
     * Runs the command in the device shell with a maximum response time of task.getTimeout() + 1,
     * counted in minutes, and passes the full collected output to processResult only after the
     * command returns. Any of the caught ddmlib exceptions marks the result Failed with one
     * failure, and in that case no output is saved.
     */
    private void runTest(IExecutionContext executionContext, PCHostedAndroidDevice androidDevice, String command, IDeviceTask task, DeviceTaskExecutionResult result) {
        try {                                             
            CollectingOutputReceiver receiver = new CollectingOutputReceiver();
            androidDevice.getDevice().executeShellCommand(command, receiver, task.getTimeout() + 1, TimeUnit.MINUTES);
            processResult(executionContext, androidDevice, task, result, receiver.getOutput());
            
        } catch (TimeoutException | AdbCommandRejectedException
                | ShellCommandUnresponsiveException | IOException e) {
            result.setResultLevel(ResultLevel.Failed);
            result.setFailCount(1);
            result.setMessage("Failed to run test on the device. Exception occured. Exception: %s", e.getMessage());
        }
    }
    
    /**
     * Holds what parseTestCaseResult finds in one test's status block; a field whose line is
     * missing stays null and then prints as "null" in the detail text.
     */
    class UiAutomatorTestCaseResult {
        String Class;
        String Test;
        String Message;
    }
    
    /**
     * Sets the overall result in three tiers: an "OK (n tests)" line means Passed with n passes;
     * otherwise a "Tests run: t, Failures: f, Errors: e" line means Failed; otherwise the run is
     * Aborted. Null or empty output counts as one failure and is not saved.
     */
    protected void processResult(IExecutionContext executionContext, PCHostedAndroidDevice androidDevice, IDeviceTask task, DeviceTaskExecutionResult result, String output) {
        if ((output == null) || output.isEmpty()) {
            result.setResultLevel(ResultLevel.Failed);
            result.setFailCount(1);
            result.setMessage("Unknow error.");
            return;
        }
        
        // Saves the raw output as "<task id>-uiautomator" in the output directory before any
        // parsing, so it is kept whatever the outcome; execute creates that directory before
        // calling runTest.
        saveShellOutput(executionContext.getOutputDir(), task.getId() + "-uiautomator", output);
        
//        Sample output:
//        INSTRUMENTATION_STATUS: numtests=2
//        INSTRUMENTATION_STATUS: stream=
//        com.example.tests.SampleUiTests:
//        INSTRUMENTATION_STATUS: id=UiAutomatorTestRunner
//        INSTRUMENTATION_STATUS: test=testFirst
//        INSTRUMENTATION_STATUS: class=com.example.tests.SampleUiTests
//        INSTRUMENTATION_STATUS_CODE: 1
//        INSTRUMENTATION_STATUS: stream=.
//        INSTRUMENTATION_STATUS: id=UiAutomatorTestRunner
//        INSTRUMENTATION_STATUS: test=testFirst
//        INSTRUMENTATION_STATUS: class=com.example.tests.SampleUiTests
//        INSTRUMENTATION_STATUS_CODE: 0
//        INSTRUMENTATION_STATUS: stream=
//        com.example.tests.SampleUiTests:
//        INSTRUMENTATION_STATUS: id=UiAutomatorTestRunner
//        INSTRUMENTATION_STATUS: test=testSecond
//        INSTRUMENTATION_STATUS: class=com.example.tests.SampleUiTests
//        INSTRUMENTATION_STATUS_CODE: 1
//        INSTRUMENTATION_STATUS: stream=.
//        INSTRUMENTATION_STATUS: id=UiAutomatorTestRunner
//        INSTRUMENTATION_STATUS: test=testSecond
//        INSTRUMENTATION_STATUS: class=com.example.tests.SampleUiTests
//        INSTRUMENTATION_STATUS_CODE: 0
//        INSTRUMENTATION_RESULT: stream=
//        Time: 37.634
//
//        OK (2 tests)
//        INSTRUMENTATION_CODE: -1

        
        //First, look for OK (1 test)
        Pattern successPattern = Pattern.compile("OK\\s\\([0-9]+\\stest[s]?\\)");
        Matcher successMatcher = successPattern.matcher(output);
        
        if (successMatcher.find()) {
            int start = successMatcher.start();
            int end = successMatcher.end();
            String resultSummary = output.substring(start, end);
            // For "OK (12 tests)" the number starts at index 4, just after "OK (", and ends at the
            // last space, giving "12" as the pass count.
            resultSummary = resultSummary.substring(4, resultSummary.lastIndexOf(" "));
            int passCount = Integer.parseInt(resultSummary);
            
            if (passCount != -1) {
                //succeed
                result.setResultLevel(ResultLevel.Passed);
                result.setPassCount(passCount);
            } else {
                result.setResultLevel(ResultLevel.Failed);
                result.setPassCount(0);
                result.setMessage("Unable to parse test result.");
            }
            
            //Report the result of each test case
            getResultsV3(output);
            
            // Returning here means the failure-summary search below is never reached once an OK
            // line is found.
            return;
        }
        
        //Search for the summary pattern. Example:
        //Tests run: 2,  Failures: 0,  Errors: 1
        Pattern failurePatternV3 = Pattern.compile("Tests\\srun:\\s[0-9]+,\\s+Failures:\\s[0-9]+,\\s+Errors:\\s[0-9]+");
        Matcher failureMatcherV3 = failurePatternV3.matcher(output);
                
        if (failureMatcherV3.find()) {
            int start = failureMatcherV3.start();
            int end = failureMatcherV3.end();
            String resultSummary = output.substring(start, end);
            
            int total = 0;
            int failCount = 0;
            int errorCount = 0;
            // Splitting "Tests run: 2,  Failures: 0,  Errors: 1" on a comma plus whitespace gives
            // three parts, read by prefix as total 2, failures 0 and errors 1.
            String[] counts = resultSummary.split(",\\s+");
            for (String count : counts) {
                if (count.startsWith("Tests run: ")) {
                    total = Integer.parseInt(count.substring("Tests run: ".length()));
                } else if (count.startsWith("Failures: ")) {
                    failCount = Integer.parseInt(count.substring("Failures: ".length()));
                } else if (count.startsWith("Errors: ")) {
                    errorCount = Integer.parseInt(count.substring("Errors: ".length()));
                }
            }
            
            result.setResultLevel(ResultLevel.Failed);
            // Failures and errors both count as failures, and passes are the remainder, clamped at
            // 0; with total 2, failures 0 and errors 1 this gives one failure and one pass, and
            // the summary text becomes the message.
            result.setFailCount(failCount + errorCount);
            
            int passCount = total - (failCount + errorCount);
            result.setPassCount(passCount < 0 ? 0 : passCount);
            result.setMessage(resultSummary);
            
            //Report the result of each test case
            getResultsV3(output);
        } else {
            // With no summary line at all, a RuntimeException reported by the instrumentation
            // counts as one abort; its longMsg line, if present, becomes the message, otherwise
            // the message is null.
            if (output.contains("INSTRUMENTATION_RESULT: shortMsg=java.lang.RuntimeException")) {
                result.setResultLevel(ResultLevel.Aborted);
                result.setAbortCount(1);
                
                //Find longMsg
                String message = null;
                // Splitting on an optional carriage return before each newline handles both LF and
                // CRLF line endings.
                String [] lines = output.split("\\r?\\n");
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].startsWith("INSTRUMENTATION_RESULT: longMsg=")) {
                        message = lines[i].substring("INSTRUMENTATION_RESULT: longMsg=".length());
                        break;
                    }
                }
                result.setMessage(message);
            } else {
                //unknown issue
                result.setResultLevel(ResultLevel.Aborted);
                result.setAbortCount(1);
                result.setMessage(output);
            }
        }
    }
    
    /**
     * A line starting "INSTRUMENTATION_STATUS_CODE: 1" opens a test block, and the following lines
     * are gathered until a status code of 0 (sent as Ok and Passed), -1 (Error, Failed) or -2
     * (Failure, Failed). The block is parsed and sent as "class#test", with the stream message
     * added for failed tests. A block with none of these end codes sends nothing. Because both
     * loops share i, the outer loop resumes after the closing line.
     */
    private void getResultsV3(String output) {
        String [] lines = output.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("INSTRUMENTATION_STATUS_CODE: 1")) {
                StringBuilder testCaseResultString = new StringBuilder();
                UiAutomatorTestCaseResult testCaseResult = null;
                // Skips the opening status line so the block holds only the lines after it.
                i++;
                for (; i < lines.length; i++) {                
                    testCaseResultString.append(lines[i] + System.lineSeparator());
                    if (lines[i].startsWith("INSTRUMENTATION_STATUS_CODE: 0")) {
                        testCaseResult = parseTestCaseResult(testCaseResultString.toString());
                        sendResultDetail(UnitTestErrorType.Ok.value(), ResultLevel.Passed, testCaseResult.Class + "#" + testCaseResult.Test);
                        break;
                    } else if (lines[i].startsWith("INSTRUMENTATION_STATUS_CODE: -1")) {
                        testCaseResult = parseTestCaseResult(testCaseResultString.toString());
                        sendResultDetail(UnitTestErrorType.Error.value(), ResultLevel.Failed, testCaseResult.Class + "#" + testCaseResult.Test + Util.serverLineSeparator() + testCaseResult.Message);
                        break;
                    } else if (lines[i].startsWith("INSTRUMENTATION_STATUS_CODE: -2")) {
                        testCaseResult = parseTestCaseResult(testCaseResultString.toString());
                        sendResultDetail(UnitTestErrorType.Failure.value(), ResultLevel.Failed, testCaseResult.Class + "#" + testCaseResult.Test + Util.serverLineSeparator() + testCaseResult.Message);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Takes test and class from their status lines, and the message from the lines after a
     * "stream=" line up to the next "id=" line or blank line; text on the stream= line itself is
     * not kept. In the sample output the first stream gives "com.example.tests.SampleUiTests:"
     * plus a line separator. If a block has several stream= lines, the last one overwrites the
     * rest.
     */
    UiAutomatorTestCaseResult parseTestCaseResult(String resultString) {
        UiAutomatorTestCaseResult result = new UiAutomatorTestCaseResult();
        String [] lines = resultString.split("\\r?\\n");
 
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("INSTRUMENTATION_STATUS: test=")) {
                result.Test = lines[i].substring("INSTRUMENTATION_STATUS: test=".length());
            } else if (lines[i].startsWith("INSTRUMENTATION_STATUS: class=")) {
                result.Class = lines[i].substring("INSTRUMENTATION_STATUS: class=".length());
            } else if (lines[i].startsWith("INSTRUMENTATION_STATUS: stream=")) {
                i++;
                StringBuilder message = new StringBuilder();
                for (; i < lines.length; i++) {
                    if (!lines[i].startsWith("INSTRUMENTATION_STATUS: id=") && !lines[i].isEmpty()) {
                        message.append(lines[i] + System.lineSeparator());
                    } else {
                        break;
                    }
                }
                result.Message = message.toString();
            }
        }
        return result;
    }
    
    /**
     * Starts at Passed and lowers the level at the first problem, returning at once from each
     * failed check. If the device or parameter check returns false but leaves the level at Passed,
     * one pass is recorded.
     */
    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device,
            IDeviceTask task, ICancellationToken cancellationToken) {
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed); // Default to pass
        
        if (!verifyDeviceType(device, result)
                || !verifyRequiredParameter(task, TESTJAR_PARAMETER_NAME, result)) {
            if (result.getResultLevel() == ResultLevel.Passed) {
                result.setPassCount(1);
            }
            return result;
        }
         
        String testJar = task.getParameters().get(TESTJAR_PARAMETER_NAME);
        String testJarFilePath = null;
        // A relative JarFile value is resolved against the task working directory, and the
        // resulting path must exist on the host before anything is pushed.
        if (new File(testJar).isAbsolute()) {
            testJarFilePath = testJar.trim();
        } else {
            testJarFilePath = new File(executionContext.getTaskWorkingDir(), testJar.trim()).getAbsolutePath();
        }
        
        if (!new File(testJarFilePath).exists()) {
            result.setResultLevel(ResultLevel.Failed);
            result.setFailCount(1);
            result.setMessage("Cannot find the test jar file or it is not accessible. Parameters: %s=%s", TESTJAR_PARAMETER_NAME, testJar);
            return result;
        }
        
        String dependencies = null;
        ArrayList<String> dependencyPaths = null;
        if (task.getParameters().containsKey(DEPJARS_PARAMETER_NAME)) {
            dependencies = task.getParameters().get(DEPJARS_PARAMETER_NAME);
            if ((dependencies != null) && (!dependencies.isEmpty())) {
                dependencyPaths = new ArrayList<String>();
                // Each comma-separated entry is trimmed and resolved like the test jar. The first
                // missing entry fails the task, and the message quotes the whole Dependencies
                // value; an empty value leaves the list null.
                for (String dep: dependencies.split(",")) {
                    String depPath = null;
                    if (new File(dep.trim()).isAbsolute()) {
                        depPath = dep.trim();
                    } else {
                        depPath = new File(executionContext.getTaskWorkingDir(), dep.trim()).getAbsolutePath();
                    }
                    
                    if (!new File(depPath).exists()) {
                        result.setResultLevel(ResultLevel.Failed);
                        result.setFailCount(1);
                        result.setMessage("Cannot find the dependency jar file or it is not accessible. Parameters: %s=%s", DEPJARS_PARAMETER_NAME, dependencies);
                        return result;
                    }
                    
                    dependencyPaths.add(depPath);
                }
            }
        }
        
        String classes = null;
        if (task.getParameters().containsKey(CLASSES_PARAMETER_NAME)) {
            classes = task.getParameters().get(CLASSES_PARAMETER_NAME);
        }
        
        // Read the extra arguments
        String extraArgs = null;
        if (task.getParameters().containsKey(EXTRAARGS_PARAMETER_NAME)) {
            extraArgs = task.getParameters().get(EXTRAARGS_PARAMETER_NAME);
        }
        
        PCHostedAndroidDevice androidDevice = (PCHostedAndroidDevice)device;
        if (installJars(androidDevice, testJarFilePath, dependencyPaths, result)) {
            // Lists the bare names in push order with the test jar first, e.g. "uiautomator
            // runtest tests.jar dep.jar -c com.example.Foo".
            String jarsArg = new File(testJarFilePath).getName();
            if ((dependencyPaths != null) && (!dependencyPaths.isEmpty())) {
                for (String depPath: dependencyPaths) {
                    jarsArg += " " + new File(depPath).getName();
                }
            }
            
            String command = "uiautomator runtest " + jarsArg;
            
            if ((classes != null) && (!classes.isEmpty())) {
                command += " -c " + classes;
            }
            
            if ((extraArgs != null) && (!extraArgs.isEmpty())) {
                command += " " + extraArgs;
            }
            
            // The output directory must exist before runTest because processResult saves the shell
            // output there; if createOutputDirectory returns false, the test is not run.
            if (createOutputDirectory(executionContext, result)) {
                runTest(executionContext, androidDevice, command, task, result);
            }
        }
        
        return result;
    }
 }
