/*
 * Launches a separate Java process that runs the bundled TestNG runner against a test jar and a
 * suite XML file, polls it until it exits or cancellation is requested, then parses the XML report
 * it wrote. Every outcome is written into the caller's result object rather than returned, and
 * each abort sets abort count 1 and level Aborted. Pass, fail and skip counts come from the report
 * summary, and each failed entry is passed to the optional failure handler, one call per entry.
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
import com.ralrito.tools.testng.TestNGResult;
import com.ralrito.tools.testng.TestNGResultSummary;
import com.ralrito.tools.testng.TestNGXmlReportParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCHostTestNGRunnerHelper {
	
	public static void run(
			final IExecutionContext executionContext
			, final ICancellationToken cancellationToken
			, final IDeviceTask task
			, final ISmartDevice device
			, final DeviceTaskExecutionResult result
			, final File testJarFile
			, final List<String> dependencies
			, final File suiteXmlFile
			, final Map<String, String> systemProperties
			, final PCHostJUnitRunnerHelper.IJUnitFailureHandler failureHandler)
	{
		// The runner jar must sit under the application root in tools/testng; if it is absent the
		// task aborts before any process starts.
		File toolsDir = new File(new File(executionContext.getApplicationRoot(), "tools"), "testng");
		File testngRunner = new File(toolsDir, "testng-runner.jar");
		if(!testngRunner.exists())
		{
			result.setAbortCount(1);
			result.setResultLevel(ResultLevel.Aborted);
			result.setMessage("TestNG runner is missing. The agent application is corrupted and needs to be repaired.");
			return;
		}
		
		String javaExecutable = null;
		// Linux gets "java"; every other OS family gets "javaw", the Windows launcher that opens
		// no console window.
		if(executionContext.getHostInfo().getOSFamily() == HostOSFamily.Linux)
		{
			javaExecutable = "java";
		}
		else
		{
			javaExecutable = "javaw";
		}
		
		// With task id "t1" this is "t1-testng.xml" in the output dir; the same path is given to
		// the runner as --log-file and parsed as the TestNG report afterwards, so both uses must
		// keep pointing at it.
		File reportFile = new File(executionContext.getOutputDir(), task.getId() + "-testng.xml");
		
		//prepare arguments
		ArrayList<String> commands = new ArrayList<String>();
		commands.add(javaExecutable);
		commands.add("-Xmx512m");
		commands.add("-jar");
		commands.add(testngRunner.getAbsolutePath());
		commands.add("--test-jar");
		commands.add(testJarFile.getAbsolutePath());
		commands.add("--suite-xml");
		commands.add(suiteXmlFile.getAbsolutePath());
		commands.add("--output-dir");
		commands.add(executionContext.getOutputDir());
		commands.add("--log-file");
		commands.add(reportFile.getAbsolutePath());
		
		
		if(dependencies != null && !dependencies.isEmpty())
		{
			String dependency;
			for(String dep : dependencies)
			{
				dependency = dep;
				// Relative entries resolve against the working dir root, so "lib/a.jar" becomes an
				// absolute path under it; each entry gets its own --dependency flag.
				if(!new File(dependency).isAbsolute())
				{
					dependency = new File(executionContext.getWorkingDirRoot(), dependency).getAbsolutePath();
				}
				
				commands.add("--dependency");
				commands.add(dependency);
			}
		}
		
		if(systemProperties != null && !systemProperties.isEmpty())
		{
			for(Map.Entry<String, String> entry : systemProperties.entrySet())
			{
				// Each property becomes the pair "--D" and "key=value"; string concatenation turns
				// a null value into the text "null".
				commands.add("--D");
				commands.add(entry.getKey() + "=" + entry.getValue());
			}			
		}
		
		// Standard output and error of the child go to per-task logs, such as "t1_testng_out.log"
		// and "t1_testng_err.log".
		JavaRuntimeCommandExecutor executor = new JavaRuntimeCommandExecutor(
				commands
				, new File(executionContext.getOutputDir(), task.getId() + "_testng_out.log").getAbsolutePath()
				, new File(executionContext.getOutputDir(), task.getId() + "_testng_err.log").getAbsolutePath());
		// Stays -1 only when the loop ends through cancellation, a case that returns before the
		// exit code is read.
		int exitCode = -1;
		try
		{
			executor.start();
		} catch (IOException e)
		{
			result.setResultLevel(ResultLevel.Aborted);
			result.setAbortCount(1);
			result.setMessage("Failed to run TestNG test. %s: %s", e.getClass().getName(), e.getMessage());
			return;
		}
		
		// Polls every 5 seconds, so an exit can be noticed up to 5 seconds late; cancellation is
		// checked first, so a pending request kills the process even if it has just finished.
		while(true)
		{
			GenUtil.sleep(5000L);
			if(cancellationToken.isCancellationRequested())
			{
				executor.kill();
				break;
			}
			
			if(executor.hasExited())
			{
				exitCode = executor.getReturnCode();
				break;
			}
		}
		
		// On cancellation the result is left exactly as the caller set it, with no abort recorded.
		if (cancellationToken.isCancellationRequested()) 
		{
			return;
		}
		
		// Any non-zero exit aborts without reading the report.
		if (exitCode != 0) 
		{
			result.setAbortCount(1);
			result.setResultLevel(ResultLevel.Aborted);
			result.setMessage("Failed to run TestNG test.");
			return;
		}
		
		try 
		{
			TestNGResult testNGResult = TestNGXmlReportParser.parse(reportFile);
			TestNGResultSummary summary = testNGResult.getSummary();
			// Only a failing summary changes the level; a passing run keeps whatever level the
			// caller set.
			if(!summary.isPass())
			{
				result.setResultLevel(ResultLevel.Failed);
				result.setMessage("Tests run: %d,  Failures: %d", summary.getTotalCount(), summary.getFailCount());
			}
			else 
			{
				result.setMessage("Tests run: %d,  Failures: 0 ", summary.getTotalCount());
			}
			result.setPassCount(summary.getPassCount());
			result.setFailCount(summary.getFailCount());
			result.setSkipCount(summary.getSkipCount());
			
			if (failureHandler != null) {
				HashMap<String, String> failures = testNGResult.getFailures();
				// Each key and its text are joined by the server line separator into one message
				// per failure.
				if(failures != null && failures.size() > 0)
				{
					for(String key : failures.keySet())
					{
						failureHandler.onJUnitFailure(key + Util.serverLineSeparator() + failures.get(key));
					}
				}
			}
			
		} catch (Exception e) 
		{
			// Reached on any exception from parsing, summarising or the failure handler; counts
			// already stored before the exception stay in the result.
			result.setAbortCount(1);
			result.setResultLevel(ResultLevel.Aborted);
			result.setMessage(String.format("Failed to parse TestNG report. %s: %s", e.getClass().getName(), e.getMessage()));
		}
	}

}
