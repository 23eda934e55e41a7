/*
 * Uninstalls each package that "pm list packages -3" reports on an Android device over adb.
 * execute checks the device type, gets the list from getThirdPartyPackages and calls
 * uninstallPackage for each name, checking for cancellation before each one. A failed uninstall is
 * reported as a detail and marks the shared result Failed without stopping the loop. The task ends
 * with one pass count or one fail count.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.InstallException;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class PCHostedAndroidDeviceClearThirdPartyPackagesExecutor extends PCHostedAndroidDeviceExecutorBase {

	public PCHostedAndroidDeviceClearThirdPartyPackagesExecutor(
			IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}
	
	/**
	 * A non-null string from ddmlib's uninstallPackage is its failure text. That text or any
	 * exception becomes a Failed detail with type 0 and marks the result Failed, and nothing is
	 * thrown to the caller.
	 */
	private void uninstallPackage(String packageFullName, PCHostedAndroidDevice iDevice, DeviceTaskExecutionResult result) {
        String error = null;
        try {
        	String errorString = iDevice.getDevice().uninstallPackage(packageFullName);
            if (errorString != null) {
            	error = String.format("Failed to uninstall third-party package %s from device. %s",
            			packageFullName, errorString);
            }
        } catch (InstallException e) {
        	error = String.format("Failed to uninstall third-party package %s from device. Exception occured. InstallException: %s", 
        			packageFullName, e.getMessage());
        } catch (Exception e) {
        	error = String.format(
        			"Failed to uninstall third-party package %s from device. Unexpected exception occured. Exception: %s", 
        			packageFullName, e.getMessage());
        }

        if (error != null) {
            sendResultDetail((byte)0, ResultLevel.Failed, error);
            result.setResultLevel(ResultLevel.Failed);
        }
	}
	
	/**
	 * Fills thirdPartyPackages and returns true, or returns false after setting the result Failed
	 * with a message when the device is missing or the shell command fails. Empty output returns
	 * true with an empty list.
	 */
	private boolean getThirdPartyPackages(PCHostedAndroidDevice iDevice, ArrayList<String> thirdPartyPackages, DeviceTaskExecutionResult result) {
		String error = null;
        if (iDevice.getDevice() == null) {
            error = "Device is not connected or in an error state.";
        } else {
            String cmd = "pm list packages -3";
            CollectingOutputReceiver receiver = new CollectingOutputReceiver();
            try {
                // Runs the listing command with a 60-second timeout.
                iDevice.getDevice().executeShellCommand(cmd, receiver, 60, TimeUnit.SECONDS);
                String output = receiver.getOutput();
                if (output != null && !output.isEmpty()) {
            		// Splits on LF or CRLF; a line such as "package:com.example.app" adds
            		// "com.example.app", and lines without the prefix are skipped.
            		String[] packageLines = output.split("\\r?\\n");
            		for (String packageLine : packageLines) {
                        if (packageLine != null && packageLine.trim().length() > 0) {
                        	if (packageLine.trim().startsWith("package:")) {
                        		thirdPartyPackages.add(packageLine.trim().substring("package:".length()));
                        	}
                        }
                    }
                }
            } catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
            	error = "Failed to get third-party pakcages.";
            }
        }

        if (error != null) {
            result.setResultLevel(ResultLevel.Failed);
            result.setMessage(error);
            return false;
        }
        else {
            return true;
        }
	}
	
	@Override
	public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice iDevice, IDeviceTask deviceTask, ICancellationToken cancellationToken) throws TaskCancelledException {
        DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
        result.setResultLevel(ResultLevel.Passed);
        // Packages are uninstalled only when the type check passes and the list is read and
        // non-empty; an empty list leaves the result Passed.
        if (verifyDeviceType(iDevice, result)) {
			ArrayList<String> thirdPartyPackages = new ArrayList<String>();
			if (getThirdPartyPackages((PCHostedAndroidDevice)iDevice, thirdPartyPackages, result) && !thirdPartyPackages.isEmpty()) {
				for (String _package: thirdPartyPackages) {
		        	checkCancellationToken(cancellationToken);
		        	sendMessage("Uninstalling third party package %s...", _package);
		        	uninstallPackage(_package, (PCHostedAndroidDevice)iDevice, result);
		        }
			}
        }

        // Sets exactly one pass count or one fail count for a Passed or Failed result; any other
        // level left by the checks gets neither.
        if (result.getResultLevel() == ResultLevel.Passed) {
            result.setPassCount(1);
        }
        else if (result.getResultLevel() == ResultLevel.Failed) {
            result.setFailCount(1);
        }

        return result;
	}

}
