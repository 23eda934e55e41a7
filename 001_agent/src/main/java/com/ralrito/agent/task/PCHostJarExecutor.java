/*
 * Runs a task-supplied executable jar in a child Java process. execute checks the JarFile
 * parameter, resolves its path and parses the optional Arguments string. It then appends three
 * name=value entries with the device id, task working directory and output directory, creates the
 * output directory and calls runJar. runJar builds the java command and runs it through
 * JavaRuntimeCommandExecutor. A launch failure or cancellation gives Aborted, a non-zero exit
 * gives Failed, and otherwise the result passes with count 1.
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

public class PCHostJarExecutor extends DeviceTaskExecutorBase {
	private static final String JARFILE_PARAMETER_NAME = "JarFile";
	private static final String ARGUMENTS_PARAMETER_NAME = "Arguments";

	public PCHostJarExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	private void runJar(IExecutionContext executionContext,
			ICancellationToken cancellationToken, IDeviceTask task, final DeviceTaskExecutionResult result,
			String jarPath, List<String> arguments) {
		String javaExecutable = null;

		if (executionContext.getHostInfo().getOSFamily() == HostOSFamily.Linux) {
			javaExecutable = "java";
		} else {
			javaExecutable = "javaw";
		}

		ArrayList<String> commands = new ArrayList<String>();

		commands.add(javaExecutable);
		commands.add("-Xmx512m");

		commands.add("-jar");
		commands.add(jarPath);
		// The arguments follow the jar path, so they reach the jar's main method instead of the
		// JVM.
		if (arguments != null && arguments.size() > 0) {
			commands.addAll(arguments);
		}

		JavaRuntimeCommandExecutor executor = new JavaRuntimeCommandExecutor(commands,
				(new File(executionContext.getOutputDir(),
						task.getId() + "_out.log")).getAbsolutePath(), (new File(executionContext.getOutputDir(),
						task.getId() + "_err.log")).getAbsolutePath());
		try {
			// The return code is read right after execute returns. The first callback marks the
			// result Aborted on cancellation, and the second only posts a progress message.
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
				}}
			);
		} catch (IOException e) {
			result.setResultLevel(ResultLevel.Aborted);
			result.setAbortCount(1);
			result.setMessage("Unable to execute the jar. JarFile=%s, Exception: %s", 
					jarPath, e.getMessage());
			return;
		}

		// The exit code is shown in hex and also kept as the error code; for example, exit 1 gives
		// "Jar exits with 0x0001." and error code 1.
		if (executor.getReturnCode() != 0) {
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage("Jar exits with 0x%04X.", executor.getReturnCode());
			result.setErrorCode(executor.getReturnCode());
		}
	}

	@Override
	public DeviceTaskExecutionResult execute(
			IExecutionContext executionContext, ISmartDevice device,
			IDeviceTask task, ICancellationToken cancellationToken) {
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);
		
		if (verifyRequiredParameter(task, JARFILE_PARAMETER_NAME, result)) {
			String jarFile = task.getParameters().get(JARFILE_PARAMETER_NAME);
			String jarFilePath = null;
			if ((new File(jarFile).isAbsolute())) {
				jarFilePath = jarFile;
			} else {
				jarFilePath = (new File(executionContext.getTaskWorkingDir(), jarFile))
						.getAbsolutePath();
			}
			if (!new File(jarFilePath).exists()) {
				result.setResultLevel(ResultLevel.Failed);
				result.setFailCount(1);
				result.setMessage("Cannot find the jar file or it is not accessible. Parameters: JarFile=%s",
								jarFile);
			} else {
				List<String> additionalArguments = new ArrayList<String >();
				String extraArgs = null;
				if (task.getParameters().containsKey(ARGUMENTS_PARAMETER_NAME)) {
					extraArgs = task.getParameters().get(ARGUMENTS_PARAMETER_NAME);
				}
				if (extraArgs != null && !extraArgs.isEmpty()) {
					// The raw Arguments string is split into separate arguments by
					// GenUtil.parseArguments before being added.
					for (String arg : GenUtil.parseArguments(extraArgs)) {
						additionalArguments.add(arg);
					}
				}

				// These three entries are always added after any user arguments, for example
				// "Testude365DeviceId=<device id>".
				additionalArguments.add("Testude365DeviceId=" + device.getId());
				additionalArguments.add("Testude365WorkingDir=" +  executionContext.getTaskWorkingDir());
				additionalArguments.add("Testude365OutputDir=" +  executionContext.getOutputDir());

				// The jar runs only if the output directory could be created, because its stdout
				// and stderr logs are written there.
				if (createOutputDirectory(executionContext, result)) {
					runJar(executionContext, cancellationToken, task, result, jarFilePath, 
							additionalArguments);
				}
			}
		}

		// A pass is counted only when no check or run step lowered the level from Passed.
		if (result.getResultLevel() == ResultLevel.Passed) {
			result.setPassCount(1);
		}

		return result;
	}
}
