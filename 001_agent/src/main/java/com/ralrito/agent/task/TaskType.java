/*
 * Lists the task types the agent knows, each carrying a string id identical to its constant name.
 * fromString matches ids case-insensitively and returns null when nothing matches, including for
 * null input, since equalsIgnoreCase(null) is false. PCHostedDeviceTaskExecutorFactory turns a
 * type into an executor and passes types it has no case for to its superclass.
 */
package com.ralrito.agent.task;

public enum TaskType
{
    Command_JobSetup("Command_JobSetup"),
    Command_JobCleanup("Command_JobCleanup"),
    Command_ExecutionAbortion("Command_ExecutionAbortion"),
    
    Host_CopyFiles("Host_CopyFiles"),
    Host_InstallPackage("Host_InstallPackage"),
    Host_DownloadGitRepository("Host_DownloadGitRepository"),
    Host_ExecuteJar("Host_ExecuteJar"),
    
    Host_ExecuteWindowsShellScript("Host_ExecuteWindowsShellScript"),
    Host_ExecuteLinuxBashScript("Host_ExecuteLinuxBashScript"),
    Host_RunJUnitTest("Host_RunJUnitTest"),
    Host_RunTestNGTest("Host_RunTestNGTest"),

    Host_ExecuteJythonScript("Host_ExecuteJythonScript"),
    Host_ExecutePythonScript("Host_ExecutePythonScript"),
        
    Device_Reboot("Device_Reboot"),
    Device_CaptureScreenshot("Device_CaptureScreenshot"),
    Device_UnlockScreen("Device_UnlockScreen"),
    Device_ToggleWifiConnection("Device_ToggleWifiConnection"),
    Device_ToggleBluetoothConnection("Device_ToggleBluetoothConnection"),
    Device_ConnectToWifiNetwork("Device_ConnectToWifiNetwork"),
    Device_CopyFilesToDevice("Device_CopyFilesToDevice"),
    Device_CopyFilesFromDevice("Device_CopyFilesFromDevice"),
    
    // Android device task
    Android_StartActivity("Android_StartActivity"),    
    Android_UnInstallApk("Android_UnInstallApk"),
    Android_ClearThirdPartyPackages("Android_ClearThirdPartyPackages"),
    Android_InstallApk("Android_InstallApk"),
    Android_RunJUnitTest("Android_RunJUnitTest"),
    Android_RunJUnitStressTest("Android_RunJUnitStressTest"),
    Android_RunMonkeyTest("Android_RunMonkeyTest"),
    Android_RunInternalMonkeyTest("Android_RunInternalMonkeyTest"),
    Android_RunUiAutomatorTest("Android_RunUiAutomatorTest"),
    Android_RunJUnitAppiumTest("Android_RunJUnitAppiumTest"),
    Android_RunTestNGAppiumTest("Android_RunTestNGAppiumTest"),
    Android_RunTopAppTest("Android_RunTopAppTest"),
    Android_BatchInstallRemoteApk("Android_BatchInstallRemoteApk"),
    Android_ExecuteMonkeyRunnerScript("Android_ExecuteMonkeyRunnerScript"),
    Android_ExecuteJar("Android_ExecuteJar"),
        
    Android_GetBootPerfData("Android_GetBootPerfData"),
    Android_GetAppStartupPerfData("Android_GetAppStartupPerfData"),
    
    Android_RunAppTraversalTest("Android_RunAppTraversalTest")
    ;
    
    /**
     * fromString compares this string, not the constant name, so each string must be unique
     * ignoring case or the earlier constant wins.
     */
    private String mValue;
    TaskType(String value){mValue = value;};
    public String value() {return mValue;}
    
    public static TaskType fromString(String value)
    {
        for (TaskType type : values())
        {
            if (type.mValue.equalsIgnoreCase(value))
            {
                return type;
            }
        }
        
        return null;
    }
}
