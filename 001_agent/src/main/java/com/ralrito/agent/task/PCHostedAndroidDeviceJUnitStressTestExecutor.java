/*
 * Runs a time-boxed stress test on a PC-hosted Android device. It validates the Duration and
 * ConfigFile task parameters and loads a list of test-case command arguments from the config file.
 * It then keeps picking one at random and launching it with am instrument until the duration, in
 * minutes, has elapsed. Each run's shell output goes through processResult, which classifies it by
 * searching for JUnit summary lines, and through getFailuresV3, which reports each failure block
 * as a result detail. Iteration outcomes are folded into one shared result, and mTestCases and
 * mDuration are instance state that validation fills and the loop reads.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.google.common.io.Files;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ITestExecutionToken;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;
import com.ralrito.agent.extension.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Executor for running JUnit Stress test on PC-hosted Android device.
 */
public class PCHostedAndroidDeviceJUnitStressTestExecutor
        extends PCHostedAndroidDeviceExecutorBase {
    /**
     * Task parameter keys; Runner is optional, while Duration and ConfigFile are checked as
     * required in execute.
     */
    private static final String RUNNER_PARAMETER_NAME = "Runner";
    private static final String CONFIGFILE_PARAMETER_NAME = "ConfigFile";
    private static final String DURATION_PARAMETER_NAME = "Duration";

    /**
     * Trimmed config lines that are neither blank nor comments; each is appended verbatim after
     * the am instrument options, so it must form the rest of that command.
     */
    private ArrayList<String> mTestCases = new ArrayList<>();
    /**
     * Stress duration in whole minutes (execute multiplies it by 60000), set by getDuration.
     */
    private int mDuration = 0;

    public PCHostedAndroidDeviceJUnitStressTestExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
        super(platformServices);
    }

    /**
     * Loads test cases from ConfigFile into mTestCases, resolving a relative path against the task
     * working directory. On any problem it marks result Aborted with one abort and a message, and
     * returns false so execute stops.
     */
    private boolean getConfig(IExecutionContext executionContext,
                              IDeviceTask task,
                              DeviceTaskExecutionResult result) {
        String message = null;
        String configFilePath = task.getParameters().get(CONFIGFILE_PARAMETER_NAME);
        if (configFilePath == null || configFilePath.isEmpty()) {
            message = "No valid configuration is specified.";
        } else {
            File configFile = new File(configFilePath);
            if (!configFile.isAbsolute()) {
                configFile = new File(executionContext.getTaskWorkingDir(), configFilePath);
            }
            if (!configFile.exists()) {
                message = String.format("The config file does not exist or is not accessible. ConfigFile=%s", configFilePath);
            } else {
                // Read as UTF-8; try-with-resources closes the reader even when a read throws.
                try(BufferedReader reader = Files.newReader(configFile, StandardCharsets.UTF_8)) {
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Lines are trimmed before testing, so an indented '#' line is still a
                        // comment and '  foo  ' is stored as 'foo'.
                        if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                        mTestCases.add(line.trim());
                    }
                } catch (IOException e) {
                    message = String.format("Failed to read config file. Error: %s", e.getMessage());
                }

                // Reached only when reading succeeded; a file holding only blanks and comments
                // ends up here, which keeps getNextTestCase from ever choosing from an empty list.
                if (message == null && mTestCases.size() == 0) {
                    message = "No test case found in the configuration.";
                }
            }
        }

        if (message != null) {
            result.setResultLevel(ResultLevel.Aborted);
            result.setAbortCount(1);
            result.setMessage(message);
            return false;
        }

        return true;
    }

    /**
     * Parses Duration as whole minutes and requires 1 <= Duration <= task timeout; e.g.
     * Duration=30 with timeout 60 passes, while 0 or 90 aborts the task.
     */
    private boolean getDuration(IExecutionContext executionContext,
                                IDeviceTask task,
                                DeviceTaskExecutionResult result) {
        String message = null;
        String durationStr = task.getParameters().get(DURATION_PARAMETER_NAME);
        try {
            mDuration = Integer.parseInt(durationStr);
        } catch (NumberFormatException e) {
        }

        // Unparsable text, including a missing value, leaves mDuration unchanged (0 on a fresh
        // instance), so it normally lands in this non-positive branch.
        if (mDuration <= 0) {
            message = String.format("Parameter '%s' must be a positive integer.", DURATION_PARAMETER_NAME);
        } else if (mDuration > task.getTimeout()) {
            message = String.format("Parameter '%s' must be shorter than the timeout setting of the task.", DURATION_PARAMETER_NAME);
        }

        if (message != null) {
            result.setResultLevel(ResultLevel.Aborted);
            result.setAbortCount(1);
            result.setMessage(message);
            return false;
        }

        return true;
    }

    /**
     * Case-insensitive whitelist of four instrumentation runner class names; being protected, a
     * subclass may override it.
     */
    protected boolean runnerSupported(String runner) {
        if (!runner.equalsIgnoreCase("android.test.InstrumentationTestRunner") &&
                !runner.equalsIgnoreCase("android.support.test.runner.AndroidJUnitRunner") &&
                !runner.equalsIgnoreCase("com.ralrito.android.TestudeInstrumentationTestRunner") &&
                !runner.equalsIgnoreCase("com.ralrito.android.TestudeAndroidJUnitRunner")) {
            return false;
        }

        return true;
    }

    /**
     * Sends one Failed result detail tagged with the error type's numeric value; it is called once
     * per parsed failure block, separately from the counts kept on the result object.
     */
    private void reportFailure(UnitTestErrorType errorCode, String message) {
        sendResultDetail(errorCode.value(), ResultLevel.Failed, message);
    }

    /**
     * Walks the instrumentation output line by line, remembering the latest class header line and
     * turning each 'Failure in' or 'Error in' block into a reported detail.
     */
    private void getFailuresV3(String output) {
        String[] lines = output.split("\\r?\\n");
        String className = null;
        String methodName = null;
        StringBuilder error = null;

        //The code needs to run Junit 3 tests. Need to parse the failure and error informaiton in the following format:
        //
        //Failure in testFailure(com.example.helloworld.HelloWorldTest):
        //junit.framework.AssertionFailedError
        //   at com.example.helloworld.HelloWorldTest.testFailure(HelloWorldTest.java:37)
        //   at java.lang.reflect.Method.invokeNative(Native Method)
        // 	at java.lang.reflect.Method.invoke(Method.java:511)
        // 	at junit.framework.TestCase.runTest(TestCase.java:154)
        // 	at junit.framework.TestCase.runBare(TestCase.java:127)
        // 	at junit.framework.TestResult$1.protect(TestResult.java:106)
        // 	at junit.framework.TestResult.runProtected(TestResult.java:124)
        // 	at junit.framework.TestResult.run(TestResult.java:109)
        // 	at junit.framework.TestCase.run(TestCase.java:118)
        // 	at junit.framework.TestSuite.runTest(TestSuite.java:208)
        // 	at junit.framework.TestSuite.run(TestSuite.java:203)
        // 	at org.junit.internal.runners.OldTestClassRunner.run(OldTestClassRunner.java:35)
        // 	at org.junit.internal.runners.JUnit38ClassRunner.run(JUnit38ClassRunner.java:93)
        // 	at org.junit.runners.Suite.runChild(Suite.java:127)
        // 	at org.junit.runners.Suite.runChild(Suite.java:26)
        // 	at org.junit.runners.ParentRunner$3.run(ParentRunner.java:239)
        // 	at org.junit.runners.ParentRunner$1.schedule(ParentRunner.java:63)
        // 	at org.junit.runners.ParentRunner.runChildren(ParentRunner.java:236)
        // 	at org.junit.runners.ParentRunner.access$000(ParentRunner.java:53)
        // 	at org.junit.runners.ParentRunner$2.evaluate(ParentRunner.java:229)
        // 	at org.junit.runners.ParentRunner.run(ParentRunner.java:309)
        // 	at org.junit.runner.JUnitCore.run(JUnitCore.java:160)
        // 	at org.junit.runner.JUnitCore.run(JUnitCore.java:138)
        // 	at org.junit.runner.JUnitCore.run(JUnitCore.java:137)
        // 	at android.support.test.internal.runner.TestExecutor.execute(TestExecutor.java:56)
        // 	at android.support.test.runner.AndroidJUnitRunner.onStart(AndroidJUnitRunner.java:294)
        // 	at android.app.Instrumentation$InstrumentationThread.run(Instrumentation.java:1794)
        Pattern classPattern = Pattern.compile("\\w+:\\.*$");
        int i = 0;
        // A line ending in a word, a colon and optional dots, e.g.
        // 'com.example.helloworld.HelloWorldTest:', sets className to the text before its first
        // colon; className stays null until such a line appears.
        while (i < lines.length) {
            if (lines[i].startsWith("Failure in ")) {
                // Drops the prefix and the trailing colon: 'Failure in
                // testFailure(com.example.helloworld.HelloWorldTest):' becomes 'testFailure(...)',
                // then 'testFailure' after the cut at the parenthesis.
                methodName = lines[i].substring("Failure in ".length(), lines[i].length() - 1);
                if (methodName.contains("(")) {
                    methodName = methodName.substring(0, methodName.indexOf("("));
                }
                error = new StringBuilder();
                // The line right after the header is the exception line and is always taken; the
                // lines after it count as stack frames only while they end with ')'. The first
                // other line ends the block, and the outer loop re-examines it because i is not
                // advanced again.
                error.append(lines[++i] + Util.serverLineSeparator());
                while (++i < lines.length && lines[i].endsWith(")")) {
                    error.append(lines[i] + Util.serverLineSeparator());
                }

                // Reported as 'className#methodName' followed by the collected trace lines.
                reportFailure(UnitTestErrorType.Failure, className + "#" + methodName + Util.serverLineSeparator() + error.toString());
            } else if (lines[i].startsWith("Error in ")) {
                // Same parsing as the failure branch, but reported with UnitTestErrorType.Error.
                methodName = lines[i].substring("Error in ".length(), lines[i].length() - 1);
                if (methodName.contains("(")) {
                    methodName = methodName.substring(0, methodName.indexOf("("));
                }
                error = new StringBuilder();
                error.append(lines[++i] + Util.serverLineSeparator());
                while (++i < lines.length && lines[i].endsWith(")")) {
                    error.append(lines[i] + Util.serverLineSeparator());
                }

                reportFailure(UnitTestErrorType.Error, className + "#" + methodName + Util.serverLineSeparator() + error.toString());
            } else {
                if (classPattern.matcher(lines[i]).find()) {
                    className = lines[i].substring(0, lines[i].indexOf(":"));
                }
                // Only this branch advances i itself; the two block branches leave i on the line
                // that ended their block.
                i++;
            }
        }
    }

    /**
     * Classifies one run's output into the given result, testing conditions in a fixed order:
     * empty output, instrumentation failure, the 'OK (n tests)' summary, the JUnit 3 summary with
     * Errors, then the JUnit 4 summary without it. Only the OK branch sets Passed.
     */
    protected void processResult(IExecutionContext executionContext,
                                 PCHostedAndroidDevice androidDevice,
                                 IDeviceTask task,
                                 DeviceTaskExecutionResult result,
                                 String output) {
        if (output == null || output.isEmpty()) {
            result.setResultLevel(ResultLevel.Failed);
            result.setFailCount(1);
            result.setMessage("Unknow error.");
            return;
        }
        // When am reports INSTRUMENTATION_FAILED, the whole output goes into the message, since
        // there is no test summary to parse.
        if (output.contains("android.util.AndroidException: INSTRUMENTATION_FAILED:")) {
            result.setResultLevel(ResultLevel.Failed);
            result.setFailCount(1);
            result.setMessage("Instrumentation failure. " + Util.serverLineSeparator() + output);
            return;
        }
        //e.g "OK (12 tests)"
        Pattern successPattern = Pattern.compile("OK\\s\\([0-9]+\\stest[s]?\\)");
        Matcher successMatcher = successPattern.matcher(output);
        if (successMatcher.find()) {
            int start = successMatcher.start();
            int end = successMatcher.end();
            String resultSummary = output.substring(start, end);
            // Skips 'OK (' (4 characters) and stops at the last space: 'OK (12 tests)' yields
            // '12', so passCount is 12.
            resultSummary = resultSummary.substring(4, resultSummary.lastIndexOf(" "));
            int passCount = Integer.parseInt(resultSummary);
            if (passCount != -1) {
                result.setResultLevel(ResultLevel.Passed);
                result.setPassCount(passCount);
            } else {
                result.setResultLevel(ResultLevel.Failed);
                result.setPassCount(0);
                result.setMessage("Unable to parse test result.");
            }
        } else {
            //Junit 3 fails
            //Tests run: 1,  Failures: 1,  Errors: 1
            Pattern failurePatternV3 = Pattern.compile("Tests\\srun:\\s[0-9]+,\\s+Failures:\\s[0-9]+,\\s+Errors:\\s[0-9]+");
            Matcher failureMatcherV3 = failurePatternV3.matcher(output);
            // This is tried before the JUnit 4 pattern because that pattern is a prefix of this
            // one and would also match a summary that has an Errors field.
            if (failureMatcherV3.find()) {
                int start = failureMatcherV3.start();
                int end = failureMatcherV3.end();
                String resultSummary = output.substring(start, end);
                // Splitting on a comma plus whitespace gives e.g. ['Tests run: 1', 'Failures: 1',
                // 'Errors: 1'].
                String[] counts = resultSummary.split(",\\s+");
                int total = 0;
                int failCount = 0;
                int errorCount = 0;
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
                result.setFailCount(failCount + errorCount);
                // Failures and errors both count as failed: total 1, failures 1 and errors 1 give
                // failCount 2 and passCount -1, which is clamped to 0.
                int passCount = total - (failCount + errorCount);
                result.setPassCount(passCount < 0 ? 0 : passCount);
                result.setMessage(resultSummary);
                //Parse the failures to get the errors.
                getFailuresV3(output);
            } else {
                //Junit 4 fails.
                //e.g Tests run: 20,  Failures: 4
                Pattern failurePatternV4 = Pattern.compile("Tests\\srun:\\s[0-9]+,\\s+Failures:\\s[0-9]+");
                Matcher failureMatcherV4 = failurePatternV4.matcher(output);
                if (failureMatcherV4.find()) {
                    int start = failureMatcherV4.start();
                    int end = failureMatcherV4.end();
                    String resultSummary = output.substring(start, end);
                    String[] counts = resultSummary.split(",\\s+");
                    int total = 0;
                    int failCount = 0;
                    for (String count : counts) {
                        if (count.startsWith("Tests run: ")) {
                            total = Integer.parseInt(count.substring("Tests run: ".length()));
                        } else if (count.startsWith("Failures: ")) {
                            failCount = Integer.parseInt(count.substring("Failures: ".length()));
                        }
                    }
                    result.setResultLevel(ResultLevel.Failed);
                    result.setFailCount(failCount);
                    // E.g. 'Tests run: 20,  Failures: 4' gives 4 failed and 16 passed.
                    int passCount = total - failCount;
                    result.setPassCount(passCount < 0 ? 0 : passCount);
                    result.setMessage(resultSummary);
                    //Parse the failures to get the errors.
                    //There might be some information between the result message and the following error message like below

                    //Tests run: 1,  Failures: 1,
                    //There was 1 failure:
                    //1) testAddThreeNumbers(com.example.helloworld.HelloWorldTest_Failed)
                    //java.lang.AssertionError: error message
                    //	at org.junit.Assert.fail(Assert.java:88)
                    //	at org.junit.Assert.failNotEquals(Assert.java:834)
                    //	at org.junit.Assert.assertEquals(Assert.java:118)
                    //	at org.junit.Assert.assertEquals(Assert.java:144)
                    //	at com.example.helloworld.HelloWorldTest_Failed.testAddThreeNumbers(HelloWorldTest_Failed.java:27)
                    //	at java.lang.reflect.Method.invoke(Native Method)
                    //	at java.lang.reflect.Method.invoke(Method.java:606)
                    //	at org.junit.runners.model.FrameworkMethod$1.runReflectiveCall(FrameworkMethod.java:50)
                    //	at org.junit.internal.runners.model.ReflectiveCallable.run(ReflectiveCallable.java:12)
                    //	at org.junit.runners.model.FrameworkMethod.invokeExplosively(FrameworkMethod.java:47)
                    //	at org.junit.internal.runners.statements.InvokeMethod.evaluate(InvokeMethod.java:17)
                    //	at org.junit.rules.RunRules.evaluate(RunRules.java:20)
                    //	at org.junit.runners.ParentRunner.runLeaf(ParentRunner.java:263)
                    //	at org.junit.runners.BlockJUnit4ClassRunner.runChild(BlockJUnit4ClassRunner.java:68)
                    //	at org.junit.runners.BlockJUnit4ClassRunner.runChild(BlockJUnit4ClassRunner.java:47)
                    //	at org.junit.runners.ParentRunner$3.run(ParentRunner.java:231)
                    //	at org.junit.runners.ParentRunner$1.schedule(ParentRunner.java:60)
                    //	at org.junit.runners.ParentRunner.runChildren(ParentRunner.java:229)
                    //	at org.junit.runners.ParentRunner.access$000(ParentRunner.java:50)
                    //	at org.junit.runners.ParentRunner$2.evaluate(ParentRunner.java:222)
                    //	at org.junit.runners.ParentRunner.run(ParentRunner.java:292)
                    //	at org.junit.runners.Suite.runChild(Suite.java:128)
                    //	at org.junit.runners.Suite.runChild(Suite.java:24)
                    //	at org.junit.runners.ParentRunner$3.run(ParentRunner.java:231)
                    //	at org.junit.runners.ParentRunner$1.schedule(ParentRunner.java:60)
                    //	at org.junit.runners.ParentRunner.runChildren(ParentRunner.java:229)
                    //	at org.junit.runners.ParentRunner.access$000(ParentRunner.java:50)
                    //	at org.junit.runners.ParentRunner$2.evaluate(ParentRunner.java:222)
                    //	at org.junit.runners.ParentRunner.run(ParentRunner.java:292)
                    //	at android.support.test.internal.runner.TestExecutor.execute(TestExecutor.java:56)
                    //	at android.support.test.runner.AndroidJUnitRunner.onStart(AndroidJUnitRunner.java:298)
                    //	at android.app.Instrumentation$InstrumentationThread.run(Instrumentation.java:1879)
                    String messageEnd = null;
                    // The header wording depends on the count: 'There was 1 failure:' versus
                    // 'There were 4 failures:'.
                    if (failCount == 1) {
                        messageEnd = "There was 1 failure:";
                    } else {
                        messageEnd = "There were " + failCount + " failures:";
                    }
                    // When the header is present, only the text before it is passed to
                    // getFailuresV3; when it is absent, the full output is scanned.
                    if (output.contains(messageEnd)) {
                        output = output.substring(0, output.indexOf(messageEnd));
                    }
                    getFailuresV3(output);
                } else {
                    // Output with no recognised summary counts as a single failure.
                    result.setResultLevel(ResultLevel.Failed);
                    result.setFailCount(1);
                    result.setMessage("Failed to parse the output.");
                }
            }
        }
    }

    /**
     * Runs one test case synchronously on the device and classifies its output into a private
     * result. It then folds that into the shared result as exactly one pass or one fail and writes
     * an iteration log entry.
     */
    private void runTestCase(IExecutionContext executionContext,
                             PCHostedAndroidDevice androidDevice,
                             String testCase,
                             ITestExecutionToken testExecutionToken,
                             int iteration,
                             IDeviceTask task,
                             DeviceTaskExecutionResult result) throws TaskCancelledException {
        DeviceTaskExecutionResult testCaseResult = new DeviceTaskExecutionResult();
        CollectingOutputReceiver receiver = new CollectingOutputReceiver();
        Date start = new Date();
        Date end = null;
        try {
            String command = "am instrument -w ";
            // The token and its signature go in as two -e instrumentation arguments, placed before
            // the test-case text, which is appended last.
            if (testExecutionToken != null) {
                command += String.format("-e %s \"%s\" -e %s \"%s\" ", "testude365Token", testExecutionToken.getToken(), "testude365TokenSignature", testExecutionToken.getSignature());
            }
            command += testCase;

            // With -w, am waits for the instrumentation to finish, so this call blocks for up to
            // one minute longer than the task timeout, e.g. 61 minutes for a 60-minute task.
            androidDevice.getDevice().executeShellCommand(command, receiver, task.getTimeout() + 1, TimeUnit.MINUTES);
            // end is set only on a normal return, and the duration line below depends on that.
            end = new Date();
            processResult(executionContext, androidDevice, task, testCaseResult, receiver.getOutput());

        } catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
            // Any device or transport exception counts as a failed iteration instead of ending the
            // stress loop.
            testCaseResult.setResultLevel(ResultLevel.Failed);
            testCaseResult.setFailCount(1);
            testCaseResult.setMessage("Failed to run test on the device. Exception occured. %s, Exception: %s", testCase, e.getMessage());
        }

        StringBuilder sb = new StringBuilder();
        // Any level other than Passed, including one never set, counts as a fail. Once an
        // iteration fails, the overall level stays Failed, because nothing here sets it back to
        // Passed.
        if (testCaseResult.getResultLevel() == ResultLevel.Passed) {
            result.setPassCount(result.getPassCount() + 1);
            sb.append(String.format("########## Iteration=%04d, Result=PASS ##########", iteration));
            sb.append(Util.serverLineSeparator());
        } else {
            result.setFailCount(result.getFailCount() + 1);
            result.setResultLevel(ResultLevel.Failed);
            sb.append(String.format("########## Iteration=%04d, Result=FAIL ##########", iteration));
            sb.append(Util.serverLineSeparator());
        }

        sb.append("Test case: " + testCase);
        sb.append(Util.serverLineSeparator());

        if (end != null) {
            // Whole seconds, truncated by integer division: 2500 ms shows as 2.
            sb.append(String.format("Duration: %s seconds", (end.getTime() - start.getTime()) / 1000));
            sb.append(Util.serverLineSeparator());
        }
        // Raw output is logged even on failure; after an exception it holds whatever the receiver
        // collected before the exception.
        sb.append(receiver.getOutput());

        // Every iteration writes to the same file name, derived from the task id.
        saveOutputFile(executionContext.getOutputDir(), task.getId() + ".log", sb.toString());
    }

    /**
     * Uniform random pick with replacement, so a case may repeat or never run; it needs mTestCases
     * to be non-empty, which getConfig ensures before the loop starts.
     */
    private String getNextTestCase() {
        Random rand = new Random();
        int index = rand.nextInt(mTestCases.size());
        return mTestCases.get(index);
    }

    /**
     * Validates the inputs, resolves the runner, then calls runTestCase repeatedly until the
     * deadline and returns the accumulated result.
     */
    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext,
                                             ISmartDevice device,
                                             IDeviceTask task,
                                             ICancellationToken cancellationToken) throws TaskCancelledException {
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        // Starts as Passed; runTestCase switches it to Failed on the first failing iteration, so a
        // run in which every iteration passes stays Passed.
        result.setResultLevel(ResultLevel.Passed);

        // The checks short-circuit in order, so the first one that fails leaves its message in
        // result; each parameter is confirmed present before it is parsed.
        if (!verifyDeviceType(device, result) ||
                !verifyRequiredParameter(task, DURATION_PARAMETER_NAME, result) ||
                !getDuration(executionContext, task, result) ||
                !verifyRequiredParameter(task, CONFIGFILE_PARAMETER_NAME, result) ||
                !getConfig(executionContext, task, result)) {
            return result;
        }

        String runner = task.getParameters().get(RUNNER_PARAMETER_NAME);
        if (runner == null || runner.isEmpty()) {
            // A missing Runner defaults to AndroidJUnitRunner and skips the whitelist check.
            runner = "android.support.test.runner.AndroidJUnitRunner";
        } else {
            if (!runnerSupported(runner)) {
                result.setMessage("Unsupported runner. Parameters: Runner=%s", runner);
                result.setResultLevel(ResultLevel.Aborted);
                result.setAbortCount(1);
                return result;
            }
        }

        ITestExecutionToken testExecutionToken = null;
        // Only the two com.ralrito runners get an execution token for this device; with any other
        // runner the command carries no token arguments.
        if (runner.equalsIgnoreCase("com.ralrito.android.TestudeInstrumentationTestRunner") ||
                runner.equalsIgnoreCase("com.ralrito.android.TestudeAndroidJUnitRunner")) {
            testExecutionToken = executionContext.getExecutionToken(device.getId());
        }

        // Deadline in epoch milliseconds: Duration 30 gives now plus 1,800,000 ms.
        long timeoutEpoch = (new Date()).getTime() + (mDuration * 60 * 1000);
        int iteration = 1;
        // The deadline is tested only before each iteration, so the last test may run past it,
        // limited by the shell timeout in runTestCase.
        while ((new Date()).getTime() < timeoutEpoch) {
            // Cancellation is checked once per iteration, before a test starts; runTestCase is not
            // given the token.
            checkCancellationToken(cancellationToken);

            String testCase = getNextTestCase();
            sendMessage("Executing test case '%s'. Iteration=%s", testCase, iteration);
            // The cast to PCHostedAndroidDevice comes after the verifyDeviceType check above.
            runTestCase(executionContext, (PCHostedAndroidDevice) device, testCase, testExecutionToken, iteration, task, result);
            sendMessage("Executing test case '%s' completed. Iteration=%s", testCase, iteration);
            iteration++;
        }

        return result;
    }
}
