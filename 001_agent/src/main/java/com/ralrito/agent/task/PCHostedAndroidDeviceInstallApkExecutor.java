/*
 * Installs an APK file on an Android device through ddmlib's installPackage and turns the outcome
 * into a DeviceTaskExecutionResult. The ApkFile parameter is required, and a relative path is
 * resolved against the task working directory. The optional Reinstall and ExtraArgs parameters are
 * passed to the install call. A non-null error string from the install marks the task Failed and
 * is matched against known install failure names to pick a reason text and error code; an
 * InstallException also marks it Failed.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.InstallException;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;

import java.io.File;

public class PCHostedAndroidDeviceInstallApkExecutor extends PCHostedAndroidDeviceExecutorBase
{
	public PCHostedAndroidDeviceInstallApkExecutor(IDeviceTaskExecutorPlatformServices platformServices)
	{
		super(platformServices);
	}

	//Parameters:
	//ApkFile, Reinstall, ExtraArgs
	private static final String APKFILE_PARAMETER_NAME = "ApkFile";
	private static final String REINSTALL_PARAMETER_NAME = "Reinstall";
	private static final String EXTRAARGS_PARAMETER_NAME = "ExtraArgs";
	
	@Override
	public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken)
	{
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);
		
		if (this.verifyDeviceType(device, result) && this.verifyRequiredParameter(task, APKFILE_PARAMETER_NAME, result))
		{
			PCHostedAndroidDevice androidDevice = (PCHostedAndroidDevice) device;
			String packageFileName = task.getParameters().get(APKFILE_PARAMETER_NAME);
			String packageFilePath = null;
			// An absolute ApkFile path is used as is; a relative one such as "apps/a.apk" becomes
			// <task working dir>/apps/a.apk.
			if (new File(packageFileName).isAbsolute())
				packageFilePath = packageFileName;
			else
				packageFilePath = new File(executionContext.getTaskWorkingDir(), packageFileName).getAbsolutePath();
			
			// A missing file fails the task without setting a fail count and without contacting
			// the device.
			if(!new File(packageFilePath).exists())
			{
				result.setMessage("Cannot find the Apk file or it is not accessible. Parameters: PackageFile=%s", packageFileName);
				result.setResultLevel(ResultLevel.Failed);
			}
			else
			{
				boolean reinstall = false;
				String extraArgs = null;
				if (task.getParameters().containsKey(REINSTALL_PARAMETER_NAME))
				{
					// Boolean.parseBoolean gives true only for "true" in any letter case. Any
					// other value, including "yes" or "1", installs without reinstall.
					reinstall = Boolean.parseBoolean(task.getParameters().get(REINSTALL_PARAMETER_NAME));
				}
				if (task.getParameters().containsKey(EXTRAARGS_PARAMETER_NAME))
				{
					extraArgs = task.getParameters().get(EXTRAARGS_PARAMETER_NAME);
				}
				
				String parametersMsg = String.format("Parameters: PackageFile=%s, Resintall=%s, ExtraArgs=%s", packageFileName, reinstall, (extraArgs == null || extraArgs.isEmpty()? "<null>" : extraArgs));
				
				try
				{
					String errorString = null;
					// An empty ExtraArgs is treated as absent. The whole value is passed as a
					// single argument, so "a b" goes as one element and is not split on spaces.
					if (extraArgs == null || extraArgs.isEmpty())
					{
						errorString = androidDevice.getDevice().installPackage(packageFilePath, reinstall, new String[]{});
					}
					else
					{
						errorString = androidDevice.getDevice().installPackage(packageFilePath, reinstall, new String[]{extraArgs});
					}
					
					// installPackage returns null on success and the failure text otherwise, so
					// only a non-null string is treated as a failed install.
					if (errorString != null)
					{
						result.setFailCount(1);
						result.setResultLevel(ResultLevel.Failed);
						//Need check the error to set AllFailReason
						String allFailReason = null;
						int allFailReasonCode = -1; 
						// Matching ignores case but is otherwise exact, so an error string with
						// extra text after the name falls through to "Unknow error." and code -1.
						// Some names map to an empty reason, which leaves only the parameters and
						// the raw error in the message.
						if ( errorString.equalsIgnoreCase("INSTALL_FAILED_OLDER_SDK") )
						{
							allFailReason = "The package is built with a newer sdk.";
							allFailReasonCode = -12;
						}
						else if ( errorString.equalsIgnoreCase("INSTALL_FAILED_ALREADY_EXISTS") )
						{
							allFailReason = "The package already exists.";
							allFailReasonCode = -1;
						}
						else if ( errorString.equalsIgnoreCase("INSTALL_FAILED_INSUFFICIENT_STORAGE") )
						{
							allFailReason = "Insufficient storage.";
							allFailReasonCode = -4;
						}
						else if ( errorString.equalsIgnoreCase("INSTALL_FAILED_VERSION_DOWNGRADE") )
						{
							allFailReason = "The new package has an older version code than the currently installed package.";
							allFailReasonCode = -25;
						}
						else if ( errorString.equalsIgnoreCase("INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION") )
						{
							allFailReason = "Installation encountered an unexpected exception.";
							allFailReasonCode = -102;
						}
						else if ( errorString.equalsIgnoreCase("INSTALL_PARSE_FAILED_NO_CERTIFICATES") )
						{
							allFailReason = "Missing certificates in the .apk.";
							allFailReasonCode = -103;
						}
						else if ( errorString.equalsIgnoreCase("INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES") )
						{
							allFailReason = "Inconsistent certificates on the files in the .apk.";
							allFailReasonCode = -104;
						}
						else if ( errorString.equalsIgnoreCase("INSTALL_FAILED_UID_CHANGED") )
						{
							allFailReason = "";
							allFailReasonCode = -1;
						}
						else if ( errorString.equalsIgnoreCase("INSTALL_FAILED_INVALID_APK") )
						{
							allFailReason = "The .apk is invalid.";
							allFailReasonCode = -1;
						}
						else if ( errorString.equalsIgnoreCase("INSTALL_FAILED_SHARED_USER_INCOMPATIBLE") )
						{
							allFailReason = "";
							allFailReasonCode = -1;
						}
						else if ( errorString.equalsIgnoreCase("INSTALL_FAILED_UPDATE_INCOMPATIBLE") )
						{
							allFailReason = "";
							allFailReasonCode = -1;
						}						
						else
						{
							allFailReason = "Unknow error.";
							allFailReasonCode = -1;
						}
						
						// The message combines the reason text, the parameter summary and the raw
						// error string.
						result.setMessage(String.format("Failed to install Apk to the device. %s %s, Reason: %s", allFailReason, parametersMsg, errorString));
						//Set error code accordingly
						result.setErrorCode(allFailReasonCode);
					}
				}
				catch (InstallException e)
				{
					// An InstallException is reported with its message; no error code is set on
					// this path.
					result.setFailCount(1);
					
					result.setMessage(String.format("Failed to install Apk to the device. Exception occured. %s, Exception: %s", parametersMsg, e.getMessage()));
					result.setResultLevel(ResultLevel.Failed);
				}
			}
		}
		
		// The level is still Passed only when the file existed and the install returned no error.
		// Every failure path leaves the pass count unset.
		if (result.getResultLevel() == ResultLevel.Passed)
		{
			result.setPassCount(1);
		}
		
		return result;
	}
}
