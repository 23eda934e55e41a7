/*
 * Runs a Jython script on the host as a child process. execute resolves the ScriptFile parameter,
 * checks the file exists, optionally splits Arguments, picks the launcher for the host OS and
 * creates the output directory. It then builds the command line and passes it to executeScript,
 * which runs it through JavaRuntimeCommandExecutor with stdout and stderr logged to per-task
 * files. Each check writes into one result object, and later steps run only while the earlier ones
 * succeeded.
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

public class PCHostJythonScriptExecutor extends DeviceTaskExecutorBase {

	public PCHostJythonScriptExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	private static final String SCRIPTFILE_PARAMETER_NAME = "ScriptFile";
	private static final String ARGUMENTS_PARAMETER_NAME = "Arguments";
	
	private static final String JYTHON_HOME_ENV = "JYTHON_HOME";

	private void executeScript(IExecutionContext executionContext, ICancellationToken cancellationToken,
			IDeviceTask task, DeviceTaskExecutionResult result,
			List<String> commands, String scriptFilePath) {

		// Log files are named by task id, e.g. task t1 writes t1_out.log and t1_err.log in the
		// output directory.
		JavaRuntimeCommandExecutor executor = new JavaRuntimeCommandExecutor(commands,
				new File(executionContext.getOutputDir(), task.getId() + "_out.log").getAbsolutePath(),
				new File(executionContext.getOutputDir(), task.getId() + "_err.log").getAbsolutePath());
		try {
			// The first callback marks the result Aborted with a cancellation message; the second
			// only posts a still-running message. The executor decides when each is called.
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
			// The exit code is shown as four hex digits, e.g. 3 gives Script exits with 0x0003,
			// and is also stored as the error code.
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
		} else {
			
			String scriptFile = task.getParameters().get(SCRIPTFILE_PARAMETER_NAME);
			String scriptFilePath = null;
			// A relative name is resolved against the task working directory, e.g. run.py becomes
			// <workingDir>/run.py; an absolute path is used as is.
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
					// Arguments are split only when the parameter key is present.
					arguments = GenUtil.parseArguments(task.getParameters().get(ARGUMENTS_PARAMETER_NAME));
				}
				
				String jythonPath = null;
				HostOSFamily osFamily = executionContext.getHostInfo().getOSFamily();
				// Windows needs JYTHON_HOME and uses jython.exe inside it; Linux and macOS run
				// jython from the PATH; any other OS throws out of execute.
				switch (osFamily) {
				case Windows:
					jythonPath = System.getenv(JYTHON_HOME_ENV);
					if (jythonPath == null || jythonPath.isEmpty()) {
						result.setResultLevel(ResultLevel.Aborted);
						result.setAbortCount(1);
						result.setMessage("Environment variable '%s' is not defined.", JYTHON_HOME_ENV);
						// A null launcher tells the check below that the result already holds the
						// failure.
						jythonPath = null;
						break;
					}
					jythonPath = new File(jythonPath, "jython.exe").getAbsolutePath();
					break;
				case Linux:
				case MacOS:
					jythonPath = "jython";
					break;
				default:
					throw new RuntimeException("Unsupported operating system.");
				}

				if (jythonPath == null) {
					// result set in the above switch
				} else if (!createOutputDirectory(executionContext, result)) {
					// result set in the above function call
				} else {
					
					// Order: launcher, script, user arguments, then three key=value entries giving
					// the device id, working directory and output directory as trailing script
					// arguments.
					ArrayList<String> commands = new ArrayList<>();
					
					commands.add(jythonPath);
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

		if (result.getResultLevel() == ResultLevel.Passed) {
			result.setPassCount(1);
		}

		return result;
	}
}
