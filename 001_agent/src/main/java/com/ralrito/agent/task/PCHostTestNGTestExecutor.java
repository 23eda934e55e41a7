/*
 * Runs a TestNG task: it checks the required JarFile and SuiteXml parameters and resolves them,
 * along with the optional comma-separated Dependencies, against the task working dir. It then
 * confirms the jar and suite files exist, creates the output directory and hands everything to
 * PCHostTestNGRunnerHelper.run, which fills in the same result. The executor passes itself as the
 * failure handler, so each failure the runner reports is sent as a result detail.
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

public class PCHostTestNGTestExecutor extends DeviceTaskExecutorBase implements PCHostJUnitRunnerHelper.IJUnitFailureHandler{

	private static final String JARFILE_PARAMETER_NAME = "JarFile";
	private static final String DEPENDIENCIES_PARAMETER_NAME = "Dependencies";
	private static final String SUITEXML_PARAMETER_NAME = "SuiteXml";
	
	public PCHostTestNGTestExecutor(IDeviceTaskExecutorPlatformServices platformServices) 
	{
		super(platformServices);
	}

	@Override
	public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device,
			IDeviceTask task, ICancellationToken cancellationToken) 
	{
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		// Starts as Passed because the helper only lowers the level, so a successful run ends as
		// Passed.
		result.setResultLevel(ResultLevel.Passed);
		
		// The checks short-circuit, so SuiteXml is checked only if JarFile passed; on either
		// failure the result is returned with no further changes here.
		if(!verifyRequiredParameter(task, JARFILE_PARAMETER_NAME, result)
				|| !verifyRequiredParameter(task, SUITEXML_PARAMETER_NAME, result)
				)
		{
			return result;
		}
		
		String jarFile = task.getParameters().get(JARFILE_PARAMETER_NAME);
		String jarFilePath = null;
		if(new File(jarFile).isAbsolute())
		{
			jarFilePath = jarFile;
		}
		else 
		{
			// A relative value such as "tests.jar" resolves to that name under the task working
			// dir.
			jarFilePath = new File(executionContext.getTaskWorkingDir(), jarFile).getAbsolutePath();
		}
		
		if(!new File(jarFilePath).exists())
		{
			// A missing input counts as one failed test, level Failed, not as an abort.
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage("Cannot find the jar file or it is not accessible. Parameters: %s=%s", JARFILE_PARAMETER_NAME, jarFile);
			return result;
		}
		
		ArrayList<String> classPaths = new ArrayList<String>();
		String dependencies = null;
		if(task.getParameters().containsKey(DEPENDIENCIES_PARAMETER_NAME))
		{
			dependencies = task.getParameters().get(DEPENDIENCIES_PARAMETER_NAME);
		}
		
		if(dependencies != null && !dependencies.isEmpty())
		{
			// "a.jar, lib/b.jar" yields two trimmed entries; all are made absolute here, so the
			// helper's own resolution against the working dir root never applies to them.
			for(String d : dependencies.split(","))
			{
				d = d.trim();
				if(new File(d).isAbsolute())
				{
					classPaths.add(d);
				}
				else 
				{
					classPaths.add(new File(executionContext.getTaskWorkingDir(), d).getAbsolutePath());
				}
			}
		}
		
		String suiteXmlFile = task.getParameters().get(SUITEXML_PARAMETER_NAME);
		String suiteXmlFilePath = null;
		if(new File(suiteXmlFile).isAbsolute())
		{
			suiteXmlFilePath = suiteXmlFile;
		}
		else 
		{
			suiteXmlFilePath = new File(executionContext.getTaskWorkingDir(), suiteXmlFile).getAbsolutePath();
		}
		
		if(!new File(suiteXmlFilePath).exists())
		{
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage("Cannot find the suite Xml file or it is not accessible. Parameters: %s=%s", SUITEXML_PARAMETER_NAME, suiteXmlFile);
			return result;
		}
		
		// The runner writes its report and logs into the output dir, so it has to exist first; if
		// it cannot be created the result is returned as is.
		if(!createOutputDirectory(executionContext, result))
		{
			return result;
		}
		
		PCHostTestNGRunnerHelper.run(
				executionContext
				, cancellationToken
				, task
				, device
				, result
				, new File(jarFilePath)
				, classPaths
				, new File(suiteXmlFilePath)
				, null
				, this);

		return result;
	}

	@Override
	public void onJUnitFailure(String failureMessage) 
	{
		// Each failure message from the runner becomes a detail of Failure type at level Failed.
		sendResultDetail(UnitTestErrorType.Failure.value(), ResultLevel.Failed, failureMessage);		
	}

}
