/*
 * Runs a JUnit test task. It checks the JarFile and Classes parameters and resolves the jar and
 * the comma-separated dependency paths against the task working directory. It splits the class and
 * filter lists, makes sure the output directory exists, and then hands everything to
 * PCHostJUnitRunnerHelper.run. It passes itself as the failure handler, so each failed test
 * becomes a result detail. The result starts as Passed, and its counts are set either by the
 * checks here or by the helper from the report.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;

import java.io.File;
import java.util.ArrayList;

public class PCHostJUnitTestExecutor extends DeviceTaskExecutorBase
		implements PCHostJUnitRunnerHelper.IJUnitFailureHandler {
	private static final String JARFILE_PARAMETER_NAME = "JarFile";
	private static final String TESTCLAESSES_PARAMETER_NAME = "Classes";
	private static final String DEPENDIENCIES_PARAMETER_NAME = "Dependencies";
	private static final String FILTERS_PARAMETER_NAME = "Filters";

	public PCHostJUnitTestExecutor(
			IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	@Override
	public DeviceTaskExecutionResult execute(
			IExecutionContext executionContext, ISmartDevice device,
			IDeviceTask task, ICancellationToken cancellationToken) {
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);

		if (verifyRequiredParameter(task, JARFILE_PARAMETER_NAME, result)) {
			if (verifyRequiredParameter(task, TESTCLAESSES_PARAMETER_NAME, result)) {

				String jarFile = task.getParameters().get(
						JARFILE_PARAMETER_NAME);
				String jarFilePath = null;
				// An absolute path is kept as given; a relative one such as "tests.jar" becomes
				// <taskWorkingDir>/tests.jar.
				if ((new File(jarFile).isAbsolute())) {
					jarFilePath = jarFile;
				} else {
					jarFilePath = (new File(executionContext.getTaskWorkingDir(), jarFile))
							.getAbsolutePath();
				}

				if (!new File(jarFilePath).exists()) {
					result.setResultLevel(ResultLevel.Failed);
					result.setFailCount(1);
					result.setMessage(
							"Cannot find the jar file or it is not accessible. Parameters: %s=%s",
							JARFILE_PARAMETER_NAME, jarFile);
					return result;
				} 

				ArrayList<String> classPaths = new ArrayList<String>();
				String dependencies = null;
				if (task.getParameters().containsKey(DEPENDIENCIES_PARAMETER_NAME))
					dependencies = task.getParameters().get(
							DEPENDIENCIES_PARAMETER_NAME);
				if (dependencies != null && !dependencies.isEmpty()) {
					// "a.jar, lib/b.jar" gives two trimmed entries; the second is resolved to
					// <taskWorkingDir>/lib/b.jar, and the helper then passes it unchanged because
					// it is already absolute.
					for (String d : dependencies.split(",")) {
						d = d.trim();
						if (new File(d).isAbsolute()) {
							classPaths.add(d);
						} else {
							classPaths.add((new File(executionContext.getTaskWorkingDir(), d))
									.getAbsolutePath());
						}
					}
				}

				String classesString = task.getParameters().get(
						TESTCLAESSES_PARAMETER_NAME);
				ArrayList<String> testClasses = new ArrayList<String>();
				// Classes has already passed verification, so the string is split directly; "A, B"
				// gives the list A and B.
				for (String c : classesString.split(",")) {
					testClasses.add(c.trim());
				}
				
				String filtersString = task.getParameters().get(
						FILTERS_PARAMETER_NAME);
				ArrayList<String> filters = new ArrayList<String>();
				// Filters is optional; when it is absent or empty the list stays empty and the
				// helper adds no --filter arguments.
				if (filtersString != null && !filtersString.isEmpty()) {
					for (String f : filtersString.split(",")) {
						filters.add(f.trim());
					}
				}

				// The output directory must exist before the run, because the helper writes the
				// process logs and the report file there.
				if (!createOutputDirectory(executionContext, result)) {
					return result;
				}

				PCHostJUnitRunnerHelper.run(executionContext, cancellationToken,
						task, device, result, testClasses, new File(jarFilePath),
						classPaths, filters, null, this);
			}
		}

		return result;
	}

	@Override
	public void onJUnitFailure(String failureMessage) {
		// Called by the helper once for each failed test; each call becomes one Failed detail of
		// the unit-test Failure type.
		this.sendResultDetail(UnitTestErrorType.Failure.value(), ResultLevel.Failed, failureMessage);
	}
}
