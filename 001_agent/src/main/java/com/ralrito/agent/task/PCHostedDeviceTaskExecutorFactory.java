/*
 * Maps a task type id to the executor that runs it on a PC host or a PC-hosted Android device,
 * handing any listed type without a case here to GenericDeviceTaskExecutorFactory. Each call
 * builds a new executor bound to the given platform services, and the factory itself keeps no
 * state. The class is abstract with a protected constructor, so only subclasses create instances.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.IDeviceTaskExecutor;

/**
 * The factory class creating executor for PC hosted device task.
 *
 */
abstract public class PCHostedDeviceTaskExecutorFactory extends GenericDeviceTaskExecutorFactory
{
    protected PCHostedDeviceTaskExecutorFactory()
    {        
    }
    
    /**
     * The id is matched case-insensitively through TaskType.fromString. An id matching no TaskType
     * returns null at once without asking the superclass, while a known type missing from the
     * switch, such as Device_Reboot, goes to super.createTaskExecutor.
     */
    @Override
    public IDeviceTaskExecutor createTaskExecutor(String taskTypeId, IDeviceTaskExecutorPlatformServices platformServices)
    {
        // Task types not handled here fall back to the generic factory.
        
        TaskType type = TaskType.fromString(taskTypeId);
        
        if (type != null) {
            // A new TaskType constant needs a case here or in the generic factory before any
            // executor is created for it.
            switch (type) {
            case Command_JobSetup:
                return new PCHostJobSetupExecutor(platformServices);
            case Command_JobCleanup:
                return new PCHostJobCleanupExecutor(platformServices);
            case Host_CopyFiles:
                return new PCHostCopyFilesExecutor(platformServices);
            case Host_InstallPackage:
                return new PCHostInstallPackageExecutor(platformServices);
            case Host_ExecuteJar:
                return new PCHostJarExecutor(platformServices);
            case Host_ExecutePythonScript:
            	return new PCHostPythonScriptExecutor(platformServices);
            case Host_ExecuteJythonScript:
            	return new PCHostJythonScriptExecutor(platformServices);
            case Host_RunJUnitTest:
            	return new PCHostJUnitTestExecutor(platformServices);
            case Host_RunTestNGTest:
            	return new PCHostTestNGTestExecutor(platformServices);
            case Android_InstallApk:
            	return new PCHostedAndroidDeviceInstallApkExecutor(platformServices);
            case Android_UnInstallApk:
            	return new PCHostedAndroidDeviceUnInstallApkExecutor(platformServices);
            case Android_ClearThirdPartyPackages:
            	return new PCHostedAndroidDeviceClearThirdPartyPackagesExecutor(platformServices);
            case Android_StartActivity:
            	return new PCHostedAndroidDeviceStartActivityExecutor(platformServices);
            case Android_RunMonkeyTest:
            	return new PCHostedAndroidDeviceMonkeyTestExecutor(platformServices);
            case Android_RunInternalMonkeyTest:
            	return new PCHostedAndroidDeviceInternalMonkeyTestExecutor(platformServices);
            case Android_RunUiAutomatorTest:
            	return new PCHostedAndroidDeviceUiAutomatorTestExecutor(platformServices);
            case Android_RunJUnitAppiumTest:
            	return new PCHostedAndroidDeviceJUnitAppiumTestExecutor(platformServices);
            case Android_RunTestNGAppiumTest:
            	return new PCHostedAndroidDeviceTestNGAppiumTestExecutor(platformServices);
            case Android_RunTopAppTest:
            	return new PCHostedAndroidDeviceTopAppTestExecutor(platformServices);
            case Android_RunJUnitTest:
            	return new PCHostedAndroidDeviceJUnitTestExecutor(platformServices);
            case Android_BatchInstallRemoteApk:
                return new PCHostedAndroidDeviceBatchInstallRemoteApkExecutor(platformServices);                
            case Android_RunJUnitStressTest:
                return new PCHostedAndroidDeviceJUnitStressTestExecutor(platformServices);
            case Android_ExecuteMonkeyRunnerScript:
                return new PCHostedAndroidDeviceMonkeyRunnerScriptExecutor(platformServices);
            case Android_ExecuteJar:
                return new PCHostedAndroidDeviceJarExecutor(platformServices);
            case Android_GetBootPerfData:
                return new PCHostedAndroidDeviceBootPerformanceExecutor(platformServices);
            case Android_GetAppStartupPerfData:
                return new PCHostedAndroidDeviceAppStartupPerformanceExecutor(platformServices);
            // This type is served by PCHostedAndroidDeviceAppTraversalTestExecutor2.
            case Android_RunAppTraversalTest:
                return new PCHostedAndroidDeviceAppTraversalTestExecutor2(platformServices);
            default:
                return super.createTaskExecutor(taskTypeId, platformServices);
            }
        } else {
            return null;
        }
    }
}
