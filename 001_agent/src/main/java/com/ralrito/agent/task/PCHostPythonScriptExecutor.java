/*
 * Runs a Python 2 or 3 script on the host as a child process. The task must give ScriptFile and a
 * PythonVersion of 2.x or 3.x. The interpreter for that version and host OS is resolved first,
 * then the script path is checked, Arguments are split and the output directory is created. The
 * command line is then run by executeScript through JavaRuntimeCommandExecutor, with its stdout
 * and stderr written to log files in the output directory. Each check writes into one shared
 * result object, and a later step runs only while every earlier one succeeded.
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

public class PCHostPythonScriptExecutor extends DeviceTaskExecutorBase {

	public PCHostPythonScriptExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	private static final String SCRIPTFILE_PARAMETER_NAME = "ScriptFile";
	private static final String ARGUMENTS_PARAMETER_NAME = "Arguments";
	private static final String PYTHONVERSION_PARAMETER_NAME = "PythonVersion";
	
	/**
	 * On Windows these name the install directories that contain python.exe for each version.
	 */
	private static final String PYTHON2X_HOME_ENV = "PYTHON2X_HOME";
	private static final String PYTHON3X_HOME_ENV = "PYTHON3X_HOME";
	
	private void executeScript(IExecutionContext executionContext, ICancellationToken cancellationToken,
			IDeviceTask task, DeviceTaskExecutionResult result,
			List<String> commands, String scriptFilePath) {

		// The logs are named after the task id, e.g. task 42 writes 42_out.log and 42_err.log.
		JavaRuntimeCommandExecutor executor = new JavaRuntimeCommandExecutor(commands,
				new File(executionContext.getOutputDir(), task.getId() + "_out.log").getAbsolutePath(),
				new File(executionContext.getOutputDir(), task.getId() + "_err.log").getAbsolutePath());
		try {
			// On cancellation the first callback marks the result Aborted; the second only reports
			// that the process is still running.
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
			result.setResultLevel(ResultLevel.Aborted);
			result.setAbortCount(1);
			result.setMessage("Unable to execute the script. ScriptFile=%s, Exception: %s", scriptFilePath, e.getMessage());
			return;
		}
		if (executor.getReturnCode() != 0) {
			// non-zero exit code means the script does not run successfully
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			// A non-zero exit fails the task, e.g. exit 1 gives Script exits with 0x0001, and the
			// code is also saved as the error code.
			result.setMessage("Script exits with 0x%04X.", executor.getReturnCode());
			result.setErrorCode(executor.getReturnCode());
		}
	}

	@Override
	public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device,
			IDeviceTask task, ICancellationToken cancellationToken) {

		// create result object
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);
		
		
		// verify parameters
		if (!verifyRequiredParameter(task, SCRIPTFILE_PARAMETER_NAME, result)) {
			// result set in the above function call
		} else if(!verifyRequiredParameter(task, PYTHONVERSION_PARAMETER_NAME, result)) {
			// result set in the above function call
		} else {
			
			String version = task.getParameters().get(PYTHONVERSION_PARAMETER_NAME);
			// The match ignores letter case, e.g. 3.X is accepted but 3.8 is aborted.
			if(!version.equalsIgnoreCase("2.x") && !version.equalsIgnoreCase("3.x")) {
				result.setResultLevel(ResultLevel.Aborted);
				result.setAbortCount(1);
				result.setMessage("Unsupported Python version: %s", version);
			} else {
			
				String pythonPath = null;
				HostOSFamily osFamily = executionContext.getHostInfo().getOSFamily();
				switch (osFamily) {
				case Windows:
					// The version check above ensures one of these two branches is taken.
					if(version.equalsIgnoreCase("2.x")) {
						pythonPath = System.getenv(PYTHON2X_HOME_ENV);
						if (pythonPath == null || pythonPath.isEmpty()) {
							result.setResultLevel(ResultLevel.Aborted);
							result.setAbortCount(1);
							result.setMessage("Environment variable '%s' is not defined.", PYTHON2X_HOME_ENV);
							pythonPath = null;
							// This break leaves the switch before python.exe is appended, so the
							// null path marks a failure that is already recorded.
							break;
						}	
					} else if(version.equalsIgnoreCase("3.x")) {
						pythonPath = System.getenv(PYTHON3X_HOME_ENV);
						if (pythonPath == null || pythonPath.isEmpty()) {
							result.setResultLevel(ResultLevel.Aborted);
							result.setAbortCount(1);
							result.setMessage("Environment variable '%s' is not defined.", PYTHON3X_HOME_ENV);
							pythonPath = null;
							break;
						}
					}
					// e.g. PYTHON3X_HOME=C:\Python3 gives C:\Python3\python.exe.
					pythonPath = new File(pythonPath, "python.exe").getAbsolutePath();
					break;
				case Linux:
				case MacOS:
					// Outside Windows the versioned interpreter name is looked up on the PATH.
					if(version.equalsIgnoreCase("2.x")) {
						pythonPath = "python2";
					} else if(version.equalsIgnoreCase("3.x")) {
						pythonPath = "python3";
					}
					break;
				default:
					// Any other OS family throws out of execute instead of returning a result.
					throw new RuntimeException("Unsupported operating system.");
				}
					
				if (pythonPath == null) {
					// result set in the above switch
				} else {

					String scriptFile = task.getParameters().get(SCRIPTFILE_PARAMETER_NAME);
					String scriptFilePath = null;
					// A relative script name is resolved against the task working directory; an
					// absolute path is used as given.
					if (new File(scriptFile).isAbsolute()) {
						scriptFilePath = scriptFile;
					} else {
						scriptFilePath = new File(executionContext.getTaskWorkingDir(), scriptFile).getAbsolutePath();
					}
					if (!new File(scriptFilePath).exists()) {
						result.setResultLevel(ResultLevel.Failed);
						result.setFailCount(1);
						result.setMessage("Cannot find the script file or it is not accessible. Parameters: ScriptFile=%s", scriptFile);
					} else {

						String[] arguments = null;
						if (task.getParameters().containsKey(ARGUMENTS_PARAMETER_NAME)) {
							arguments = GenUtil.parseArguments(task.getParameters().get(ARGUMENTS_PARAMETER_NAME));
						}
							
						// create output directory
						if (!createOutputDirectory(executionContext, result)) {
							// result set in the above function call
						} else {
							
							// Order: interpreter, script, user arguments, then the device id,
							// working directory and output directory as key=value arguments at the
							// end.
							ArrayList<String> commands = new ArrayList<>();
							
							commands.add(pythonPath);
							commands.add(scriptFilePath);
							
							if(arguments != null && arguments.length > 0) {
								for(String arg : arguments) {
									commands.add(arg);
								}
							}
							
							commands.add("Testude365DeviceId=" + device.getId());
							commands.add("Testude365WorkingDir=" + executionContext.getTaskWorkingDir());
							commands.add("Testude365OutputDir=" + executionContext.getOutputDir());
							
							executeScript(executionContext, cancellationToken, task, result, commands, scriptFilePath);
						}
					}
				}
			}
		}
		
		// A pass is counted only when no step lowered the level.
		if (result.getResultLevel() == ResultLevel.Passed) {
			result.setPassCount(1);
		}

		return result;
	}
	
}
