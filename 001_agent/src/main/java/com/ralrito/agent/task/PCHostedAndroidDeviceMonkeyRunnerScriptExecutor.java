/*
 * Runs a monkeyrunner script against a PC-hosted Android device by launching it in a separate Java
 * process. execute checks the device and the ScriptFile parameter, resolves the script path,
 * derives tool paths under the application root's tools/android/platform-tools directory and
 * builds the script's argument list. It then creates the output directory and hands everything to
 * runScript, which launches the process and maps its outcome onto the shared result. The result
 * starts as Passed, and each failing step lowers it.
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

public class PCHostedAndroidDeviceMonkeyRunnerScriptExecutor extends PCHostedAndroidDeviceExecutorBase {
	
	private static final String SCRIPTFILE_PARAMETER_NAME = "ScriptFile";
	private static final String ARGUMENTS_PARAMETER_NAME = "Arguments";

	public PCHostedAndroidDeviceMonkeyRunnerScriptExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}
	
	private void runScript(IExecutionContext executionContext,
			ICancellationToken cancellationToken,
			IDeviceTask task,
			DeviceTaskExecutionResult result,
			String frameworkDir,
			String swtPath,
			String binDir,
			String monkeyRunnerJar,
			String scriptPath,
			List<String> arguments) {
		String javaExecutable = null;
		// Linux uses "java"; every other OS family uses "javaw", the launcher that opens no
		// console window on Windows.
		if (executionContext.getHostInfo().getOSFamily() == HostOSFamily.Linux) {
			javaExecutable = "java";
		} else {
			javaExecutable = "javaw";
		}
		ArrayList<String> commands = new ArrayList<String>();
		commands.add(javaExecutable);
		commands.add("-Xmx512m");
		// The framework lib directory and the architecture-specific SWT directory are joined with
		// the platform path separator, which is ':' on Linux and ';' on Windows.
		commands.add("-Djava.ext.dirs=" + frameworkDir + File.pathSeparator + swtPath);
		commands.add("-Dcom.android.monkeyrunner.bindir=" + binDir);
		commands.add("-jar");
		commands.add(monkeyRunnerJar);
		commands.add(scriptPath);
		if (arguments != null && arguments.size() > 0) {
			commands.addAll(arguments);
		}
		// Output and error logs are named after the task id. For example, task id "t1" gives
		// t1_out.log and t1_err.log in the output directory.
		JavaRuntimeCommandExecutor executor = new JavaRuntimeCommandExecutor(commands,
				new File(executionContext.getOutputDir(), task.getId() + "_out.log").getAbsolutePath(),
				new File(executionContext.getOutputDir(), task.getId() + "_err.log").getAbsolutePath());
		try {
			// The first callback marks the result Aborted on cancellation, so the exit-code check
			// below leaves it alone. The second callback only reports progress.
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
			// A launch failure counts as Aborted, not Failed, and the method returns before any
			// exit code is read.
			result.setResultLevel(ResultLevel.Aborted);
			result.setAbortCount(1);
			result.setMessage("Unable to execute the script. ScriptFile=%s, Exception: %s", scriptPath,
					e.getMessage());
			return;
		}
		// Unless cancelled (Aborted), any nonzero exit marks the task Failed. For example, exit code
		// 1 gives "Jar exits with 0x0001." and error code 1.
		if (result.getResultLevel() != ResultLevel.Aborted && executor.getReturnCode() != 0) {
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage("Jar exits with 0x%04X.", executor.getReturnCode());
			result.setErrorCode(executor.getReturnCode());
		}
	}

	@Override
	public DeviceTaskExecutionResult execute(
			IExecutionContext executionContext,
			ISmartDevice device, IDeviceTask task,
			ICancellationToken cancellationToken) {
		// Create an execution result which will be updated along with
		// execution..
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();

		// Passed is the default, and any check below may lower it. The empty branches only stop
		// further steps when a check returns false.
		result.setResultLevel(ResultLevel.Passed);
		if (!verifyDeviceType(device, result)) {
		} else if (!verifyRequiredParameter(task, SCRIPTFILE_PARAMETER_NAME, result)) {
		} else {
			// Parameters are correct at the moment.
			String scriptFile = task.getParameters().get(SCRIPTFILE_PARAMETER_NAME);

			String scriptFilePath = null;
			// A relative path is taken against the task working directory. For example, "s.py"
			// with working directory /w becomes /w/s.py.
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
				// Resolve the monkeyrunner tool paths.
				String toolsDir = new File(executionContext.getApplicationRoot(), "tools").getAbsolutePath() + File.separator + "android" + File.separator + "platform-tools";
				String frameworkDir = toolsDir + File.separator + "lib";
				// Only an os.arch value of exactly "x86" selects the x86 SWT directory; any other
				// value, such as "amd64", selects x86_64.
				String swtPath = toolsDir + File.separator + "lib" + File.separator + ("x86".equals(System.getProperty("os.arch"))? "x86":"x86_64");
				String binDir = toolsDir;
				String monkeyRunnerJar = toolsDir + File.separator + "lib" + File.separator + "monkeyrunner.jar";
				
				// Handle the arguments
				List<String> additionalArguments = new ArrayList<String>();
				String extraArgs = null;
				if (task.getParameters().containsKey(ARGUMENTS_PARAMETER_NAME)) {
					extraArgs = task.getParameters().get(ARGUMENTS_PARAMETER_NAME);
				}
				// A missing or empty Arguments value adds nothing here.
				if (extraArgs!=null && !extraArgs.isEmpty()) {
					for (String arg : GenUtil.parseArguments(extraArgs)) {
						additionalArguments.add(arg);
					}
				}
				// The four fixed name=value pairs come after any user arguments, so the script
				// always receives the tool location, device serial and both directories.
				additionalArguments.add("Testude365ADBLocation=" + toolsDir);
				additionalArguments.add("Testude365SerialNumber=" + device.getId());
				additionalArguments.add("Testude365WorkingDir=" + executionContext.getTaskWorkingDir());
				additionalArguments.add("Testude365OutputDir=" + executionContext.getOutputDir());
				
				// runScript is called only when the output directory exists, because the process
				// logs are written there.
				if (createOutputDirectory(executionContext, result)) {
					runScript(executionContext, cancellationToken, task, result, frameworkDir, swtPath, binDir, monkeyRunnerJar, scriptFilePath, additionalArguments);
				}
			}
		}
		// The pass count is set only when no step lowered the level, so a pass and a failure or
		// abort are never both counted.
		if (result.getResultLevel() == ResultLevel.Passed) {
			result.setPassCount(1);
		}

		return result;
	}
}
