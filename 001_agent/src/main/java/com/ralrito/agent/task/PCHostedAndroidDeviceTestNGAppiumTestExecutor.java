/*
 * Runs a TestNG suite from a jar against an Android device through a server started by the base
 * class, reporting into a DeviceTaskExecutionResult. execute resolves the JarFile and SuiteXml
 * paths, builds a class path and a capability map from task parameters, creates the output
 * directory, starts the server and waits for it. Everything then goes to PCHostTestNGRunnerHelper,
 * with the device serial, server endpoint and capabilities passed as system properties. The server
 * is stopped in a finally block once the run returns or throws, and failures reported back through
 * onJUnitFailure are forwarded as result details.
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

public class PCHostedAndroidDeviceTestNGAppiumTestExecutor extends PCHostedAndroidDeviceAppiumTestExecutorBase
        implements PCHostJUnitRunnerHelper.IJUnitFailureHandler {

    /**
     * JarFile and SuiteXml are required; Dependencies and DesiredCapabilities are optional
     * comma-separated lists.
     */
    private final static String JARFILE_PARAMETER_NAME = "JarFile";
    private final static String DEPENDIENCIES_PARAMETER_NAME = "Dependencies";
    private final static String SUITEXML_PARAMETER_NAME = "SuiteXml";
    private final static String CAPABILITIES_PARAMETER_NAME = "DesiredCapabilities";

    public PCHostedAndroidDeviceTestNGAppiumTestExecutor(IDeviceTaskExecutorPlatformServices platformServices){
        super(platformServices);
    }

    @Override
    public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken) {
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed);

        if (this.verifyDeviceType(device, result) &&
                this.verifyRequiredParameter(task, this.JARFILE_PARAMETER_NAME, result) &&
                this.verifyRequiredParameter(task, this.SUITEXML_PARAMETER_NAME, result)) {
            String jarFile = task.getParameters().get(this.JARFILE_PARAMETER_NAME);
            String jarFilePath = null;
            // Absolute paths are used as given; relative ones resolve against the task working
            // directory, so "tests.jar" becomes <working dir>/tests.jar.
            if (new File(jarFile).isAbsolute()) {
                jarFilePath = jarFile;
            } else {
                jarFilePath = new File(executionContext.getTaskWorkingDir(), jarFile).getAbsolutePath();
            }

            // A missing jar or suite file fails the task with one failure and skips the server
            // start entirely.
            if (!new File(jarFilePath).exists()) {
                result.setResultLevel(ResultLevel.Failed);
                result.setFailCount(1);
                result.setMessage("Cannot find the jar file or it is not accessible. Parameters: %s=%s",
                        this.JARFILE_PARAMETER_NAME, jarFile);
            } else {
                String suiteXmlFile = task.getParameters().get(this.SUITEXML_PARAMETER_NAME);
                String suiteXmlFilePath = null;
                if (new File(suiteXmlFile).isAbsolute()) {
                    suiteXmlFilePath = suiteXmlFile;
                } else {
                    suiteXmlFilePath = new File(executionContext.getTaskWorkingDir(), suiteXmlFile).getAbsolutePath();
                }

                if (!new File(suiteXmlFilePath).exists()) {
                    result.setResultLevel(ResultLevel.Failed);
                    result.setFailCount(1);
                    result.setMessage("Cannot find the suite Xml file or it is not accessible. Parameters: %s=%s",
                            this.SUITEXML_PARAMETER_NAME, suiteXmlFile);
                } else {
                    ArrayList<String> classPaths = new ArrayList<>();
                    String version = "4.12";
                    // The first class path entry is the directory tools/appium/<version> under the
                    // application root.
                    File toolsDir = new File(new File(new File(executionContext.getApplicationRoot(), "tools"), "appium"), version);
                    classPaths.add(toolsDir.getAbsolutePath());

                    String dependencies = null;
                    if (task.getParameters().containsKey(this.DEPENDIENCIES_PARAMETER_NAME))
                        dependencies = task.getParameters().get(this.DEPENDIENCIES_PARAMETER_NAME);

                    if (dependencies != null && !dependencies.isEmpty()) {
                        // Each dependency is trimmed and resolved like the jar path, so "a.jar,
                        // /opt/b.jar" adds <working dir>/a.jar and /opt/b.jar.
                        for (String d : dependencies.split(",")) {
                            d = d.trim();
                            if (new File(d).isAbsolute()) {
                                classPaths.add(d);
                            } else {
                                classPaths.add(new File(executionContext.getTaskWorkingDir(), d).getAbsolutePath());
                            }
                        }
                    }

                    String capabilitiesString = task.getParameters().get(this.CAPABILITIES_PARAMETER_NAME);
                    HashMap<String, String> capabilities = new HashMap<>();
                    if (capabilitiesString != null && !capabilitiesString.isEmpty()) {
                        for (String f : capabilitiesString.split(",")) {
                            // extract a capability
                            f = f.trim();
                            // The limit of 2 splits only at the first '=', so "app=a=b" gives key
                            // "app" and value "a=b"; an entry without '=' aborts the task.
                            String[] pair = f.split("=", 2);
                            if (pair.length != 2) {
                                result.setResultLevel(ResultLevel.Aborted);
                                result.setAbortCount(1);
                                result.setMessage("Invalid argument for parameter '%s'.", PCHostedAndroidDeviceTestNGAppiumTestExecutor.CAPABILITIES_PARAMETER_NAME);
                                break;
                            }

                            // The substitution helpers report problems by setting a message on
                            // result, so a non-null message afterwards ends parsing; this relies
                            // on the message being null before the loop.
                            String value = GenUtil.substituteSystemTokens(executionContext, pair[1], result);
                            value = GenUtil.substituteEnvironmentVariables(value, result);
                            if (result.getMessage() != null) {
                                break;
                            }

                            capabilities.put(pair[0], value);
                        }

                        // Any message set during parsing, from a malformed pair or a failed
                        // substitution, makes the task Aborted and returns it prefixed with the
                        // parameter name, before any server is started.
                        if (result.getMessage() != null)
                        {
                            result.setResultLevel(ResultLevel.Aborted);
                            result.setAbortCount(1);
                            result.setMessage("Invalid argument for parameter '%s'. %s",
                                    PCHostedAndroidDeviceTestNGAppiumTestExecutor.CAPABILITIES_PARAMETER_NAME, result.getMessage());
                            return result;
                        }
                    }

                    if (this.createOutputDirectory(executionContext, result)) {
                        // startServer returns the port and may downgrade result, so the level
                        // check below decides whether the tests run.
                        int port = this.startServer(executionContext, task, (PCHostedAndroidDevice) device, result);
                        if (result.getResultLevel() == ResultLevel.Passed) {
                            //wait for the server to launch
                            GenUtil.sleep(30000L);

                            Map<String, String> systemProperties = new HashMap<String, String>();
                            systemProperties.put("com.ralrito.deviceid", device.getSerialNumber());
                            systemProperties.put("com.ralrito.endpoint", String.format("http://127.0.0.1:%d/wd/hub", port));
                            for (Map.Entry<String, String> entry : capabilities.entrySet()) {
                                systemProperties.put("com.ralrito." + entry.getKey(), entry.getValue());
                            }

                            try {
                                PCHostTestNGRunnerHelper.run(executionContext,
                                        cancellationToken,
                                        task,
                                        device,
                                        result,
                                        new File(jarFilePath),
                                        classPaths,
                                        new File(suiteXmlFilePath),
                                        systemProperties,
                                        this
                                );
                            } finally {
                                // Runs even if the TestNG run throws, so the server is not left
                                // running.
                                this.stopServer();
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Called back by the runner helper, which receives this executor as its failure handler; each
     * message is sent as a detail of type Failure at level Failed.
     */
    @Override
    public void onJUnitFailure(String failureMessage) {
        this.sendResultDetail(UnitTestErrorType.Failure.value(), ResultLevel.Failed, failureMessage);
    }
}
