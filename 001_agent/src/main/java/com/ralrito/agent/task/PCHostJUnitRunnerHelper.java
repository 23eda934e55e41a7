/*
 * Runs JUnit tests in a separate Java process through the agent's bundled junit-runner.jar, then
 * turns its XML report into counts on the caller's result. run builds the command line, starts
 * JavaRuntimeCommandExecutor, and polls every five seconds until the process exits or cancellation
 * is requested. It then parses the report file the runner wrote into the output directory. Setup
 * and runner failures set Aborted with abort count 1, failing tests set Failed, and each failure
 * entry goes to the optional handler.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.HostOSFamily;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.Util;
import com.ralrito.tools.junit.JUnitResult;
import com.ralrito.tools.junit.JUnitResultSummary;
import com.ralrito.tools.junit.JUnitXmlReportParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCHostJUnitRunnerHelper {
	/**
	 * Receives one message per failed test: the failure key, the server line separator, then the
	 * failure text.
	 */
	public interface IJUnitFailureHandler {
		public void onJUnitFailure(String failureMessage);
	}
	
    public static void run(IExecutionContext executionContext, ICancellationToken cancellationToken,
            IDeviceTask task, ISmartDevice device, 
            DeviceTaskExecutionResult result, List<String> testClasses, File testJarFile, List<String> dependencies,
            List<String> filters, Map<String, String> systemProperties,
            IJUnitFailureHandler failureHandler) {

        File toolsDir = new File(new File(executionContext.getApplicationRoot(), "tools"), "junit");
        File junitRunner = new File(toolsDir, "junit-runner.jar");
        // A missing runner is reported as Aborted rather than Failed, because it points to a
        // broken agent install and not to a test outcome.
        if (!junitRunner.exists()) {
            result.setAbortCount(1);
            result.setResultLevel(ResultLevel.Aborted);
            result.setMessage("JUnit runner is missing. The agent application is corrupted and needs to be repaired.");
            return;
        }
        
        String javaExecutable = null;
        // javaw is used on every non-Linux host; on Windows it starts the JVM without a console
        // window.
        if (executionContext.getHostInfo().getOSFamily() == HostOSFamily.Linux) {
            javaExecutable = "java";
        } else {
            javaExecutable = "javaw";
        }

        // The same path is passed as --log-file, so the runner writes the report exactly where the
        // parser reads it later. For example, task id 42 gives <outputDir>/42-junit.xml.
        File reportFile = new File(executionContext.getOutputDir(), task.getId() + "-junit.xml");
        ArrayList<String> commands = new ArrayList<String>();
        commands.add(javaExecutable);
        commands.add("-Xmx512m");

        commands.add("-jar");
        commands.add(junitRunner.getAbsolutePath());
        commands.add("--test-jar");
        commands.add(testJarFile.getAbsolutePath());

        commands.add("--log-file");
        commands.add(reportFile.getAbsolutePath());

        if (testClasses != null && !testClasses.isEmpty()) {
            for (String testClass : testClasses) {
                commands.add("--class");
                commands.add(testClass);
            }
        }

        if (filters != null && !filters.isEmpty()) {
            for (String filter : filters) {
                commands.add("--filter");
                commands.add(filter);
            }
        }

        if (dependencies != null && !dependencies.isEmpty()) {
            for (String dependency : dependencies) {
                // Relative dependencies are resolved against the working-dir root, so "lib/a.jar"
                // becomes <workingDirRoot>/lib/a.jar. Absolute paths are passed through unchanged.
                if (!(new File(dependency)).isAbsolute()) {
                    dependency = new File(executionContext.getWorkingDirRoot(), dependency).getAbsolutePath();
                }
                
                commands.add("--dependency");
                commands.add(dependency);
            }
        }

        if (systemProperties != null && !systemProperties.isEmpty()) {
            for (Map.Entry<String, String> entry : systemProperties.entrySet()) {
                // Each property becomes two arguments, "--D" and then "key=value"; for example,
                // a=b gives "--D", "a=b".
                commands.add("--D");
                commands.add(entry.getKey() + "=" + entry.getValue());
            }
        }

        final JavaRuntimeCommandExecutor executor = new JavaRuntimeCommandExecutor(
                commands,
                new File(executionContext.getOutputDir(), task.getId() + "_junit_out.log")
                        .getAbsolutePath(),
                new File(executionContext.getOutputDir(), task.getId() + "_junit_err.log")
                        .getAbsolutePath());
        try {
            executor.start();
        } catch (IOException e) {
            result.setResultLevel(ResultLevel.Aborted);
            result.setAbortCount(1);
            result.setMessage("Failed to run JUnit test. %s: %s", e.getClass()
                    .getName(), e.getMessage());
            return;
        }

        // Stays -1 when the loop ends because of cancellation.
        int exitCode = -1;
        // Poll until the runner exits or cancellation is requested
        while (true) {
            // The sleep comes before the first check, so even a runner that exits at once is seen
            // only after five seconds.
            GenUtil.sleep(5000L);

            if (cancellationToken.isCancellationRequested()) {
                executor.kill();
                break;
            }

            if (executor.hasExited()) {
                exitCode = executor.getReturnCode();
                break;
            }
        }

        // After a cancel, run returns without touching the result, leaving whatever level and
        // counts the caller set.
        if (cancellationToken.isCancellationRequested()) {
            return;
        }
        
        // Any non-zero exit is reported as Aborted, and the report is not read.
        if (exitCode != 0) {
            result.setAbortCount(1);
            result.setResultLevel(ResultLevel.Aborted);
            result.setMessage("Failed to run JUnit test.");
            return;
        }
        
        try {
            JUnitResult junitResult = JUnitXmlReportParser.parse(reportFile);
            JUnitResultSummary summary = junitResult.getSummary();
            // The message depends on the summary, but the pass, fail and skip counts below are
            // copied in either case.
            if (summary.isPass()) {
                result.setMessage("Tests run: %d,  Failures: 0 ", summary.getTotalCount());
            } else {
                result.setResultLevel(ResultLevel.Failed);
                result.setMessage("Tests run: %d,  Failures: %d", summary.getTotalCount(), summary.getFailCount());
            }

            result.setPassCount(summary.getPassCount());
            result.setFailCount(summary.getFailCount());
            result.setSkipCount(summary.getSkipCount());

            if (failureHandler != null) {
                HashMap<String, String> failures = junitResult.getFailures();
                if (failures != null && failures.size() > 0) {
	                for (String key : failures.keySet()) {
	                	failureHandler.onJUnitFailure(key + Util.serverLineSeparator() 
	                			+ failures.get(key));
	                }
                }
            }
        } catch (Exception e) {
            result.setAbortCount(1);
            result.setResultLevel(ResultLevel.Aborted);
            result.setMessage(String.format("Failed to parse JUnit report. %s: %s", 
            		e.getClass().getName(), e.getMessage()));
        }
    }
}
