/*
 * Checks an Appium JUnit task and builds its inputs: the classpath (tools directory plus
 * dependencies), the test class list, filters, and capability system properties. It then starts an
 * Appium server through the base class, waits 30 seconds, and hands everything to
 * PCHostJUnitRunnerHelper.run. The server is stopped in a finally block. Test failures reported by
 * the helper come back through onJUnitFailure, which forwards each one as a Failed result detail.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Device task executor for running appium tests on PC hosted android device
 */

public class PCHostedAndroidDeviceJUnitAppiumTestExecutor extends PCHostedAndroidDeviceAppiumTestExecutorBase implements PCHostJUnitRunnerHelper.IJUnitFailureHandler {
	
	private static final String JARFILE_PARAMETER_NAME = "JarFile";
	/**
	 * Holds a comma-separated list of test class names; each one is trimmed before use.
	 */
	private static final String TESTCLAESSES_PARAMETER_NAME = "Classes";
	private static final String DEPENDIENCIES_PARAMETER_NAME = "Dependencies";
	private static final String FILTERS_PARAMETER_NAME = "Filters";
	private static final String CAPABILITIES_PARAMETER_NAME = "DesiredCapabilities";
	
	public PCHostedAndroidDeviceJUnitAppiumTestExecutor(
			IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	@Override
	public DeviceTaskExecutionResult execute(IExecutionContext executionContext,
			final ISmartDevice device, final IDeviceTask task,
			ICancellationToken cancellationToken) {
		int port;
		final DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		
		result.setResultLevel(ResultLevel.Passed);
		if(verifyDeviceType(device, result)) { // verify device type
			if(!verifyRequiredParameter(task, JARFILE_PARAMETER_NAME, result)) {
				// fail fast
			}
			else if(!verifyRequiredParameter(task, TESTCLAESSES_PARAMETER_NAME, result)) {
				// fail fast
			}
			else {
				String jarFile = task.getParameters().get(JARFILE_PARAMETER_NAME);
				String jarFilePath = null;
				// An absolute jar path is used as given; a relative one is resolved against the
				// task working directory.
				if(new File(jarFile).isAbsolute()) {
					jarFilePath = jarFile;
				} else {
					// relative path is relative to working directory
					jarFilePath = (new File(executionContext.getTaskWorkingDir(), jarFile)).getAbsolutePath();
				}
				// A missing jar is reported as Failed with fail count 1, not as Aborted.
				if(!new File(jarFilePath).exists()) {
					result.setResultLevel(ResultLevel.Failed);
					result.setFailCount(1);
					result.setMessage("Cannot find the jar file or it is not accessible. Parameters: %s=%s",
							JARFILE_PARAMETER_NAME, jarFile);
				} else {
					ArrayList<String> classPaths = new ArrayList<String>();
					
					// Add the appium tools directory
					String version = "4.12"; 
			    	// The bundled Appium tools directory, applicationRoot/tools/appium/4.12,
			    	// always comes first on the classpath.
			    	File toolsDir = new File(new File(new File(executionContext.getApplicationRoot(), "tools"), "appium"),version);
					classPaths.add(toolsDir.getAbsolutePath());		
	
					// Add other dependencies
					String dependencies = null;
					if(task.getParameters().containsKey(DEPENDIENCIES_PARAMETER_NAME))
						dependencies = task.getParameters().get(DEPENDIENCIES_PARAMETER_NAME);						
					if(dependencies != null && !dependencies.isEmpty()) {
						// Example: "lib/a.jar, /opt/b.jar" adds workingDir/lib/a.jar and then
						// /opt/b.jar, the relative entry resolved the same way as the jar file.
						for(String d : dependencies.split(",")) {
							d = d.trim();
							if (new File(d).isAbsolute()) {
								classPaths.add(d);
							} else {
								// relative path is relative to working directory
								classPaths.add((new File(executionContext.getTaskWorkingDir(), d).getAbsolutePath()));
							}
						}
					}
					
					String classesString = task.getParameters().get(TESTCLAESSES_PARAMETER_NAME);
					ArrayList<String> testClasses = new ArrayList<String>();
					for(String c : classesString.split(","))
					{
						testClasses.add(c.trim());
					}
					
					// Filter
					String filtersString = task.getParameters().get(FILTERS_PARAMETER_NAME);
					ArrayList<String> filters = new ArrayList<String>();
					if(filtersString != null && !filtersString.isEmpty()) {
						for(String f : filtersString.split(","))
						{
							filters.add(f.trim());
						}
					}
					
					// Desired capabilities, passed to the tests as system properties
					String capabilitiesString = task.getParameters().get(CAPABILITIES_PARAMETER_NAME);
					// Each entry must be key=value. A value containing its own "=" splits into
					// three parts and aborts the task. Values go through system-token and
					// environment-variable substitution.
					Map<String, String> capabilities = new HashMap<String, String>();
					if (capabilitiesString != null && !capabilitiesString.isEmpty()) {
						for (String f : capabilitiesString.split(",")) {
							f = f.trim();
							String[] pair = f.split("=");
							if (pair.length != 2) {
								result.setResultLevel(ResultLevel.Aborted);
								result.setAbortCount(1);
								result.setMessage("Invalid argument for parameter '%s'.", CAPABILITIES_PARAMETER_NAME);
								break;
							} else {
								String value = 
										GenUtil.substituteSystemTokens(executionContext, pair[1], result);
								value = GenUtil.substituteEnvironmentVariables(value, result);
								// The substitution helpers report problems by setting the result
								// message, so a non-null message stops parsing at that entry.
								if (result.getMessage() == null) {
									capabilities.put(pair[0], value);									
								} else {
									break;
								}
							}
						}						
						// This also catches the malformed-pair break above, since that sets a
						// message too. The task aborts and returns before any server is started.
						if (result.getMessage() != null) {
							// abort task
							result.setResultLevel(ResultLevel.Aborted);
							result.setAbortCount(1);
							result.setMessage("Invalid argument for parameter '%s'. %s", CAPABILITIES_PARAMETER_NAME, result.getMessage());
							return result;									
						}
					}
					
					// create output folder
					if(!super.createOutputDirectory(executionContext, result)) 	{				
					} else {
						// Run Task
						port = super.startServer(executionContext, task, (PCHostedAndroidDevice)device, result);
						// The task continues only if startServer left the result Passed; the
						// returned port is used to build the endpoint.
						if(result.getResultLevel() == ResultLevel.Passed) {						
							// TODO: Test removing sleep				
							GenUtil.sleep(30000); // 30 seconds
							
							// create system properties
							Map<String, String> systemProperties = new HashMap<String, String>(); 
							systemProperties.put("com.ralrito.deviceid", device.getSerialNumber());
							systemProperties.put("com.ralrito.endpoint", String.format("http://127.0.0.1:%d/wd/hub", port));
							
							for(Map.Entry<String, String> entry : capabilities.entrySet()) { 
								// Each capability is prefixed, e.g. platformName becomes
								// com.ralrito.platformName.
								systemProperties.put("com.ralrito." + entry.getKey(), entry.getValue());
							}
							
							try {						
								// Passes this executor as the failure handler. The finally block
								// stops the server even if the run throws.
								PCHostJUnitRunnerHelper.run(executionContext, cancellationToken, task, device, result,
												testClasses, new File(jarFilePath), classPaths, filters, systemProperties,
												this);
							} finally {
								super.stopServer();
							}
						}
					}
				}			
			}
		}
		
		return result;	
	}

	@Override
	public void onJUnitFailure(String failureMessage) {
		// Each failure message becomes a separate result detail at Failed level.
		this.sendResultDetail(UnitTestErrorType.Failure.value(), ResultLevel.Failed, failureMessage);
	}
}
