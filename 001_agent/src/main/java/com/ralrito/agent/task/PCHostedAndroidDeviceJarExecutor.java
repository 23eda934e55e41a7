/*
 * Launches a jar given by the task as a separate java process on the host, for work against an
 * Android device. execute resolves JarFile, parses the Arguments parameter and appends four
 * Testude365 key=value arguments: the adb directory, device id, working dir and output dir. It
 * then creates the output directory and calls runJar. runJar captures stdout and stderr into
 * <taskId>_out.log and <taskId>_err.log. A nonzero exit code gives Failed, and a result still
 * Passed at the end gets a pass count of 1.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.HostOSFamily;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PCHostedAndroidDeviceJarExecutor extends PCHostedAndroidDeviceExecutorBase {
	private static final String JARFILE_PARAMETER_NAME = "JarFile";
	private static final String ARGUMENTS_PARAMETER_NAME = "Arguments";
	
	public PCHostedAndroidDeviceJarExecutor(IDeviceTaskExecutorPlatformServices platformServices)
	{
		super(platformServices);
	}
	
	private void runJar(IExecutionContext executionContext, ICancellationToken cancellationToken, IDeviceTask task, DeviceTaskExecutionResult result, 
			String jarPath, List<String> arguments) {
		String javaExecutable = null;
		// Uses java on Linux and javaw on every other family, MacOS included.
		if (executionContext.getHostInfo().getOSFamily() == HostOSFamily.Linux) {
			javaExecutable = "java";
		} else {
			javaExecutable = "javaw";
		}
		
		ArrayList<String> commands = new ArrayList<String>();
		commands.add(javaExecutable);
		// Caps the child JVM heap at 512 MB.
		commands.add("-Xmx512m");
		commands.add("-jar");
		commands.add(jarPath);
		if (arguments != null && arguments.size() > 0)
			commands.addAll(arguments);
		
		JavaRuntimeCommandExecutor executor = new JavaRuntimeCommandExecutor(commands,
				new File(executionContext.getOutputDir(), task.getId() + "_out.log").getAbsolutePath(),
				new File(executionContext.getOutputDir(), task.getId() + "_err.log").getAbsolutePath());
		
		try {
			// The first callback records an abort with its message and the second only posts
			// "Still running..."; both write to the shared result.
			executor.execute(cancellationToken,
					(new Runnable() {
						public void run() {
							sendMessage("Execution was cancelled. Cancelling...");
							result.setResultLevel(ResultLevel.Aborted);
							result.setAbortCount(1);
							result.setMessage("Execution is aborted.");
						}
					}),
					(new Runnable() {
						public void run() {
							sendMessage("Still running...");
						}
					}));
		} catch (IOException e) {
			result.setResultLevel(ResultLevel.Aborted);
			result.setAbortCount(1);
			result.setMessage("Unable to execute the jar. JarFile=%s, Exception: %s", 
					jarPath, e.getMessage());
			return;
		}
		
		// A nonzero exit is one failure and is shown in hex, e.g. exit code 2 gives "Jar exits
		// with 0x0002.", and is also stored as the error code.
		if (executor.getReturnCode() != 0) { // Failed status is returned by the Jar
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage("Jar exits with 0x%04X.", executor.getReturnCode());
			result.setErrorCode(executor.getReturnCode());
		}
	}
	
	@Override
	public DeviceTaskExecutionResult execute(IExecutionContext executionContext,
			final ISmartDevice device, 
			final IDeviceTask task, 
			final ICancellationToken cancellationToken) {
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);
		if (verifyDeviceType(device, result) && verifyRequiredParameter(task, JARFILE_PARAMETER_NAME, result)) {
			String jarFile = task.getParameters().get(JARFILE_PARAMETER_NAME);
			String jarFilePath = null;
			// An absolute path is used as given; a relative one like "tests/run.jar" is resolved
			// against the task working directory.
			if (new File(jarFile).isAbsolute()) {
				jarFilePath = jarFile;
			} else {
				jarFilePath = new File(executionContext.getTaskWorkingDir(), jarFile).getAbsolutePath();
			}
			if (!new File(jarFilePath).exists()) {
				result.setResultLevel(ResultLevel.Failed);
				result.setFailCount(1);
				// The message shows the parameter as given, not the resolved path.
				result.setMessage("Cannot find the jar file or it is not accessible. Parameters: JarFile=%s", jarFile);
			} else {
				List<String> additionalArguments = new ArrayList<>();
				// Parsing extra arguments
				String extraArgs = null;
				if (task.getParameters().containsKey(ARGUMENTS_PARAMETER_NAME)) {
					extraArgs = task.getParameters().get(ARGUMENTS_PARAMETER_NAME);
				}
				if (extraArgs != null && !extraArgs.isEmpty()) {
					for(String arg : GenUtil.parseArguments(extraArgs)) {
						additionalArguments.add(arg);
					}
				}
				// Add arguments
				String toolsDir =   new File(executionContext.getApplicationRoot(), "tools").getAbsolutePath() +
						File.separator + "android" + File.separator + "platform-tools"; 
				// These come after the user arguments, so the jar receives the user's own
				// arguments first.
				additionalArguments.add("Testude365ADBLocation=" + toolsDir);
				additionalArguments.add("Testude365SerialNumber=" + device.getId());
				additionalArguments.add("Testude365WorkingDir="+executionContext.getTaskWorkingDir());
				additionalArguments.add("Testude365OutputDir="+executionContext.getOutputDir());
					
				if (createOutputDirectory(executionContext, result)) {
					runJar(executionContext, cancellationToken, task, result, jarFilePath, additionalArguments);
				}
			}
		}
		// Only a run that no step downgraded counts as one pass for the whole jar.
		if (result.getResultLevel() == ResultLevel.Passed) {
			result.setPassCount(1);
		}
		return result;
	}
}
