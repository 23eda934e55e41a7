/*
 * Runs Android instrumentation tests on a connected device through the adb shell and turns the
 * console text into pass, fail and abort counts. execute checks the device type and the
 * TargetPackage and TestPackage parameters, picks the runner, and confirms that both packages and
 * the instrumentation are on the device before it builds an "am instrument -w" command. runTest
 * starts the logcat and runtime-error listeners and runs the command. It then hands the output to
 * processResult, which parses the summary lines, reports each failure through getFailuresV3 and,
 * when allowed, fetches the report file. The field mCanGenerateResultFile is set only by
 * runnerSupported and is read later when the command is composed and results are processed.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.Log;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.DeviceActionException;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.HostOSFamily;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ITestExecutionToken;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PCHostedAndroidDeviceJUnitTestExecutor extends PCHostedAndroidDeviceExecutorBase {
	/**
	 * Path of a file in a package's private files directory: the first %s is the package and the
	 * second the report name, e.g. "/data/data/com.example/files/42-junit.xml".
	 */
	private static final String RESULT_FILE_PATH = "/data/data/%s/files/%s";
	private static final String TARGETPACKAGE_PARAMETER_NAME = "TargetPackage";
	private static final String TESTPACKAGE_PARAMETER_NAME = "TestPackage";
	private static final String RUNNER_PARAMETER_NAME = "Runner";
	private static final String EXTRAARGS_PARAMETER_NAME = "ExtraArgs";
	/**
	 * Becomes true only when runnerSupported matches one of the two Testude runners. It adds the
	 * reportFile extra to the command and turns on the report copy after parsing.
	 */
	private boolean mCanGenerateResultFile = false;
	
	public PCHostedAndroidDeviceJUnitTestExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}
	
	/**
	 * Compares the runner case-insensitively with four known runner classes and returns false for
	 * anything else; a match on a Testude runner also sets mCanGenerateResultFile.
	 */
	protected boolean runnerSupported(String runner) {
		if (runner.equalsIgnoreCase("android.test.InstrumentationTestRunner")) {
			return true;
		} else if (runner.equalsIgnoreCase("android.support.test.runner.AndroidJUnitRunner")) {
			return true;
		} else if (runner.equalsIgnoreCase("com.ralrito.android.TestudeInstrumentationTestRunner")) {
			mCanGenerateResultFile = true;
			return true;
		} else if (runner.equalsIgnoreCase("com.ralrito.android.TestudeAndroidJUnitRunner")) {
			mCanGenerateResultFile = true;
			return true;
		}
		return false;
	}
	
	/**
	 * Runs "pm list instrumentation" and looks for a line equal, ignoring case, to
	 * "instrumentation:<test>/<runner> (target=<target>)". Only a match returns true; every other
	 * path marks the result Aborted with one abort.
	 */
	private boolean verifyInstrumentation(String testPackageName, String targetPackageName, String runner, 
		IDevice device, DeviceTaskExecutionResult result) {
		String message = null;
		// The do/while(false) lets each early break fall through to the shared abort block below.
		do {
			if (device == null) {
				message = "Device is not connected or in an error state.";
				break;
			}
			String command = "pm list instrumentation";
			CollectingOutputReceiver receiver = new CollectingOutputReceiver();
			try {
				device.executeShellCommand(command, receiver, 60, TimeUnit.SECONDS);
				String output = receiver.getOutput();
				// Empty output breaks out with message still null, so the generic "Unable to get
				// Instrumentation information." text is used.
				if (output == null || output.isEmpty()) break; 
				String[] pkgs = output.split("\\r?\\n");
				for(String pkg : pkgs) {
					if (pkg.equalsIgnoreCase(String.format("instrumentation:%s/%s (target=%s)", testPackageName, runner, targetPackageName)))
						return true;
				}
				message = String.format("Instrumentation %s/%s does not exist on the device.", 
						testPackageName, runner);
			} catch (TimeoutException | AdbCommandRejectedException | 
				ShellCommandUnresponsiveException | IOException e) {
			}
		} while(false);
		result.setResultLevel(ResultLevel.Aborted);
		result.setAbortCount(1);
		// Adb exceptions are swallowed by the catch and also leave message null, so they get the
		// generic text.
		result.setMessage(message != null ? message : "Unable to get Instrumentation information.");
		return false;
	}
	
	/**
	 * Wraps the argument in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), e.g. it's becomes 'it'\''s', so the device shell sees one literal word.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	private void reportFailure(UnitTestErrorType errorCode, String message) {
		sendResultDetail(errorCode.value(), ResultLevel.Failed, message);
	}
	
	/**
	 * Walks the console lines and keeps the current class name. Each "Failure in" or "Error in"
	 * header becomes one reported detail of the form Class#method, a line break, then the
	 * following error lines.
	 */
	private void getFailuresV3(String output) {
		String[] lines = output.split("\\r?\\n");
		String className = null, methodName = null;
		StringBuilder error = null;
		// Matches word characters and a colon with only dots after it, found anywhere in the line;
		// for "com.x.FooTest:" it matches "FooTest:", and the class becomes everything before the
		// first colon, "com.x.FooTest".
		Pattern patternClassName = Pattern.compile("\\w+:\\.*$");
		
		for(int i=0; i<lines.length; i++) {
			if (lines[i].startsWith("Failure in ")) {
				// Drops the header's last character, the trailing colon, e.g. "Failure in
				// testFoo:" gives "testFoo"; any "(...)" suffix is cut next.
				methodName = lines[i].substring("Failure in ".length(), lines[i].length()-1);
				if (methodName.contains("(")) {
					methodName = methodName.substring(0, methodName.indexOf("("));
				}
				error = new StringBuilder();
				error.append(lines[++i] + Util.serverLineSeparator());
				// The line after the header is always taken; further lines are added while they
				// end in ")", as stack frames like "at a.B.c(B.java:12)" do.
				while(i+1 < lines.length && lines[i+1].endsWith(")")) {
					error.append(lines[++i] + Util.serverLineSeparator());
				}
				reportFailure(UnitTestErrorType.Failure, className+"#"+methodName+Util.serverLineSeparator()+error.toString());
			} else if (lines[i].startsWith("Error in ")) {
				methodName = lines[i].substring("Error in ".length(), lines[i].length()-1);
				if (methodName.contains("(")) {
					methodName = methodName.substring(0, methodName.indexOf("("));
					if (className == null || className.length()==0) 
						className = lines[i].substring(lines[i].indexOf("(")+1, lines[i].indexOf(")"));
				}
				error = new StringBuilder();
				error.append(lines[++i] + Util.serverLineSeparator());
				while(i+1 < lines.length && lines[i+1].endsWith(")")) {
					error.append(lines[++i] + Util.serverLineSeparator());
				}
				reportFailure(UnitTestErrorType.Error, className+"#"+methodName + Util.serverLineSeparator() + error.toString());
			}
			else {
				Matcher m = patternClassName.matcher(lines[i]);
				if (m.find()) {
					className = lines[i].substring(0, lines[i].indexOf(":"));
				}
			}
		}
	}
	
	/**
	 * Copies the report from the target package's files directory into the output directory under
	 * the same name. If the device copy fails, it runs the bundled adb with "shell run-as <pkg>
	 * cat files/<name>". The process stdout goes into the destination file and stderr into
	 * <taskId>_copy_result_file_console_out.err.
	 */
	protected void processTestReport(IExecutionContext executionContext,
			ICancellationToken cancellationToken,
			PCHostedAndroidDevice androidDevice,
			IDeviceTask task,
			DeviceTaskExecutionResult result,
			String targetPackage,
			String reportFileName) {
		
		// After execution, try to get the result file
		String srcResultFilePath = String.format(RESULT_FILE_PATH, targetPackage, reportFileName);
		String destResultFilePath = new File(executionContext.getOutputDir(), reportFileName).getAbsolutePath();
		
		File outputDir = new File(executionContext.getOutputDir());
		// mkdir creates only the last directory level; if that fails, nothing is fetched.
		if (!outputDir.exists() && !outputDir.mkdir()) {
			sendMessage("Unable to create output directory.");
			return;
		}
		
		boolean copyFailed=false;
		try {
			androidDevice.copyFileFromDevice(srcResultFilePath, destResultFilePath);
		} catch (DeviceActionException e) {
			sendMessage("Unable to get result file from device. Error:%s", e.getCause().getMessage());
			copyFailed = true;
		}
		
		if (copyFailed) {
			String adbBinaryName;
			HostOSFamily osFamily = executionContext.getHostInfo().getOSFamily();
			// Any OS family other than these three throws out of processResult and execute.
			switch (osFamily) {
			case Windows:
				adbBinaryName = "adb.exe";
				break;
			case Linux:
			case MacOS:
				adbBinaryName = "adb";
				break;
			default:
				throw new RuntimeException("Unsupported operating system.");
			}
			
			// Builds <applicationRoot>/tools/android/platform-tools/adb, with .exe on Windows.
			String adbPath = new File(executionContext.getApplicationRoot(), "tools").getAbsolutePath() +
					File.separator + "android" + File.separator + "platform-tools"+ File.separator + adbBinaryName;
			
			ArrayList<String> commands = new ArrayList<>();
			commands.add(adbPath);
			commands.add("-s");
			commands.add(androidDevice.getSerialNumber());
			commands.add("shell");
			commands.add("run-as");
			commands.add(targetPackage);
			commands.add("cat");
			commands.add("files/" + reportFileName);
			
			JavaRuntimeCommandExecutor executor = new JavaRuntimeCommandExecutor(commands,
					new File(executionContext.getOutputDir(), reportFileName).getAbsolutePath(),
					new File(executionContext.getOutputDir(), task.getId() + "_copy_result_file_console_out.err").getAbsolutePath());
			
			try {
				// Both callbacks are empty, so cancellation and progress notifications have no
				// effect on this copy.
				executor.execute(cancellationToken,
						new Runnable() {
							public void run() {
							}
						},
						new Runnable() {
							public void run() {
							}
						});
			} catch (IOException e) {
				e.printStackTrace();
				sendMessage("Unable to get result file from device using alternative method. Error:%s", e.getCause().getMessage());
			}
		}
	}
	
	/**
	 * Fails on empty output and saves the raw console. It fails on an INSTRUMENTATION_FAILED
	 * marker, then tries three summaries in order: "OK (N tests)", "Tests run: N, Failures: F,
	 * Errors: E", and "Tests run: N, Failures: F".
	 */
	protected void processResult(IExecutionContext executionContext, 
			ICancellationToken cancellationToken,
			PCHostedAndroidDevice androidDevice,
			IDeviceTask task, 
			DeviceTaskExecutionResult result, 
			String targetPackage, 
			String reportFileName, String output) {
		if (output == null || output.isEmpty()) {
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage("Unknow error.");
			return;
		}
		
		// Saved before any parsing, so the raw console is kept for every outcome after the empty
		// check.
		this.saveShellOutput(executionContext.getOutputDir(), task.getId() + "-junit", output);

		if (output.contains("android.util.AndroidException: INSTRUMENTATION_FAILED:")) {
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage("Instrumentation failure. " + Util.serverLineSeparator() + output);
			return;
		}
		
		// Successful execution
		Pattern success = Pattern.compile("OK\\s\\([0-9]+\\stest[s]?\\)");
		Matcher m = success.matcher(output);
		if (m.find()) {
			int start = m.start();
			int end = m.end();
			String resultSummary = output.substring(start, end);
			// For "OK (5 tests)": substring(4) gives "5 tests", and cutting at the last space
			// gives "5".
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
		} else { // Failure
			// Summary with failures and errors
			Pattern failure = Pattern.compile("Tests\\srun:\\s[0-9]+,\\s+Failures:\\s[0-9]+,\\s+Errors:\\s[0-9]+");
			m = failure.matcher(output);
			if (m.find()) {
				int start = m.start();
				int end = m.end();
				String resultSummary = output.substring(start, end);
				// For "Tests run: 10, Failures: 2, Errors: 1" the split gives three parts, so the
				// fail count is 2+1=3 and the pass count is 10-3=7, clamped at 0 if the counts
				// disagree.
				String[] counts = resultSummary.split(",\\s+");
				int total=0;
				int failCount=0;
				int errorCount=0;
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
				result.setFailCount(failCount+errorCount);
				int passCount = total-(failCount+errorCount);
				result.setPassCount(passCount<0?0:passCount);
				result.setMessage(resultSummary);
				
				getFailuresV3(output);
			} else {
				// The two-field summary, used when no Errors field follows.
				failure = Pattern.compile("Tests\\srun:\\s[0-9]+,\\s+Failures:\\s[0-9]+");
				m = failure.matcher(output);
				if (m.find()) {
					int start = m.start();
					int end = m.end();
					String resultSummary = output.substring(start, end);
					String[] counts = resultSummary.split(",\\s+");
					int total=0;
					int failCount=0;
					for (String count : counts) {
						if (count.startsWith("Tests run: ")) {
							total = Integer.parseInt(count.substring("Tests run: ".length()));
						} else if (count.startsWith("Failures: ")) {
							failCount = Integer.parseInt(count.substring("Failures: ".length()));
						}
					}
					result.setResultLevel(ResultLevel.Failed);
					result.setFailCount(failCount);
					int passCount = total-failCount;
					result.setPassCount(passCount<0?0:passCount);
					result.setMessage(resultSummary);
					
					String messageEnd=null;
					if (failCount == 1) {
						messageEnd = "There was 1 failure:";
					} else {
						messageEnd = "There were " + failCount + " failures:";
					}
					// Keeps only the text before the "There was 1 failure:" or "There were N
					// failures:" header, so getFailuresV3 parses just that part.
					if (output.contains(messageEnd)) {
						output = output.substring(0, output.indexOf(messageEnd));
					}
					getFailuresV3(output);
				}
			}
		}
		
		// Get result file
		if (mCanGenerateResultFile) {
			// Runs after the counts are set, whether the tests passed or failed.
			processTestReport(executionContext, cancellationToken, androidDevice, task, result, 
					targetPackage, reportFileName);
		}
		
		// Catches output that matched no summary and also "OK (0 tests)": with all counters still
		// zero, the run is reported as one failure.
		if (result.getFailCount().intValue() == 0 && result.getAbortCount().intValue() == 0 &&
			result.getPassCount().intValue() == 0 && result.getSkipCount().intValue() == 0) {
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage("Unable to parse the test result.");
		}
	}

	/**
	 * The listeners start before the shell command and are stopped in finally, so they end even
	 * when adb throws.
	 */
	private void runTest(
			IExecutionContext executionContext, 
			ICancellationToken cancellationToken, 
			PCHostedAndroidDevice androidDevice, 
			String command, 
			IDeviceTask task, 
			DeviceTaskExecutionResult result, 
			String targetPackage,
			String reportFileName, String parametersMsg) {
		try {
			CollectingOutputReceiver receiver = new CollectingOutputReceiver();
			
			super.enableAutoSaveLogCatLog();
			super.startListenLogCatLog(executionContext.getOutputDir(), task.getId(),
					androidDevice, Log.LogLevel.INFO);
			super.enableAutoSaveRuntimeError();
			super.startListenRuntimeError(executionContext.getOutputDir(), task.getId(),
					androidDevice);
			
			// The wait is the task timeout plus one, in minutes; -w makes am block until
			// instrumentation ends, so the summary is in the collected output.
			androidDevice.getDevice().executeShellCommand(command, receiver, task.getTimeout()+1, TimeUnit.MINUTES);

			processResult(executionContext, cancellationToken, androidDevice, task, result, targetPackage, reportFileName, receiver.getOutput());
		} catch (TimeoutException | AdbCommandRejectedException | 
			ShellCommandUnresponsiveException | IOException e) {
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			// An adb exception counts as one failure, and the message carries parametersMsg for
			// context.
			result.setMessage("Failed to run test on the device. Exception occured. %s, Exception: %s", 
					parametersMsg, e.getMessage());
		} finally {
			super.stopListenLogCatLog();
			super.stopListenRuntimeError();
		}
	}
	
	@Override
	public DeviceTaskExecutionResult execute(IExecutionContext executionContext,
			ISmartDevice device, 
			final IDeviceTask task, 
			final ICancellationToken cancellationToken) {
		// Starts as Passed; each verify helper downgrades the result and writes its own message
		// when a check fails.
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);

		if (verifyDeviceType(device, result)) {
			if (!verifyRequiredParameter(task, TARGETPACKAGE_PARAMETER_NAME, result))
				return result;
			if (!verifyRequiredParameter(task, TESTPACKAGE_PARAMETER_NAME, result))
				return result;
			
			String runner = task.getParameters().get(RUNNER_PARAMETER_NAME);
			if (runner == null || runner.isEmpty()) {
				// The default runner skips runnerSupported, so this path does not set
				// mCanGenerateResultFile.
				runner = "android.support.test.runner.AndroidJUnitRunner"; // default value;
			} else if (!runnerSupported(runner)) {
				result.setMessage("Unsupported runner. Parameters: Runner=%s", runner);
				result.setResultLevel(ResultLevel.Aborted);
				result.setAbortCount(1);
				return result;
			}
			
			ITestExecutionToken testExecutionToken = null;
			// The execution token is fetched only for the Testude runners and later passed as the
			// testude365Token and testude365TokenSignature extras.
			if (runner.equalsIgnoreCase("com.ralrito.android.TestudeInstrumentationTestRunner") ||
				runner.equalsIgnoreCase("com.ralrito.android.TestudeAndroidJUnitRunner") ) {
				testExecutionToken = executionContext.getExecutionToken(device.getId());
			}
			
			PCHostedAndroidDevice androidDevice = (PCHostedAndroidDevice)device;
			String targetPackageName = task.getParameters().get(TARGETPACKAGE_PARAMETER_NAME);
			if (verifyPackageInstalled(androidDevice, targetPackageName, result)) {
				String testPackageName = task.getParameters().get(TESTPACKAGE_PARAMETER_NAME);
				if (verifyPackageInstalled(androidDevice, testPackageName, result)) {
					// Check if the instrument command available on the device
					if (verifyInstrumentation(testPackageName, targetPackageName, runner, androidDevice.getDevice(), result)) {
						// Compose adb command
						// Parsing extra arguments
						String extraArgs = null;
						if (task.getParameters().containsKey(EXTRAARGS_PARAMETER_NAME)) {
							extraArgs = task.getParameters().get(EXTRAARGS_PARAMETER_NAME);
							if (extraArgs != null && !extraArgs.isEmpty()) {
								extraArgs = extraArgs.trim();
								// The command already has -w, so it is removed here, e.g. "-w -e
								// class a.B" becomes "-e class a.B " with a trailing space before
								// the next part.
								extraArgs = extraArgs.replace("-w ", "");
								extraArgs = extraArgs + " ";
							}
						}
						String parametersMsg = String.format("Parameters:  TestPackageName=%s, Runner=%s, ExtraArgs=%s", 
							testPackageName, 
							runner, 
							(extraArgs!= null && !extraArgs.isEmpty()) ? extraArgs : "<null>");
						// Compose commands
						String resultFile = task.getId() + "-junit.xml";
						String command = "am instrument -w ";
						if (mCanGenerateResultFile)
							command += "-e reportFile " + shellQuote(resultFile) + " ";
						if (extraArgs != null && !extraArgs.isEmpty()) {
							// Each parsed argument is quoted on its own, so spaces inside an
							// argument cannot split it on the device shell.
							for (String arg : GenUtil.parseArguments(extraArgs)) {
								command += shellQuote(arg) + " ";
							}
						}
						if (testExecutionToken != null) {
							command += String.format("-e %s %s -e %s %s ",
								"testude365Token", shellQuote(String.valueOf(testExecutionToken.getToken())),
								"testude365TokenSignature", shellQuote(String.valueOf(testExecutionToken.getSignature())));
						}
						// The component <testPackage>/<runner> must come last, after all options
						// and extras.
						command += testPackageName + "/" + runner;
						runTest(executionContext, cancellationToken, androidDevice, command, task, result, 
								targetPackageName, resultFile, parametersMsg);
					}
				}
			}
		}

		return result;
	}
}
