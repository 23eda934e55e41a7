/*
 * Tests a list of store apps on a PC-hosted Android device. It reads a JSON list of markets and
 * their apps, then for each app it downloads the APK into the task working directory, installs it
 * over adb, launches it, runs a monkey test on it and uninstalls it. execute owns the loop and the
 * pass/fail counters, and testApp chains the per-app steps, each of which returns null on success
 * or an error string that decides the outcome. launchApp and runMonkeyTest wrap their shell
 * command in the base class's runtime-error listening, then search mRuntimeError for an activity
 * start crash. While the loop runs, a background task keeps the device connection monitor
 * suppressed until mContinue is cleared.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.InstallException;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.google.common.io.Files;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.AgentCommand;
import com.ralrito.agent.extension.AgentCommandRejectedException;
import com.ralrito.agent.extension.AutoExpiringActionRefreshToken;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;
import com.ralrito.agent.ObjectMapperHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PCHostedAndroidDeviceTopAppTestExecutor extends PCHostedAndroidDeviceExecutorBase
{
	private static final String APPLIST_PARAMETER_NAME = "AppList";
	private static final String APPLISTFILE_PARAMETER_NAME = "AppListFile";
	private static final String INSTALLMODE_PARAMETER_NAME = "InstallMode";
	/**
	 * Read by the token-refresh task on an executor thread and cleared by execute in its finally
	 * block, so it is volatile to make the change visible to that thread.
	 */
	private volatile boolean mContinue = true;
	/**
	 * Chunk size for the download loop; cancellation is checked once per chunk of up to this many
	 * bytes.
	 */
	private static final int BUFFER_SIZE = 1024;
	
	public PCHostedAndroidDeviceTopAppTestExecutor(IDeviceTaskExecutorPlatformServices platformServices)
	{
		super(platformServices);
	}
	
	/**
	 * Returns the parsed markets, or null when the list is missing, unreadable, unparsable or an
	 * empty array, setting an Aborted result with a message in the error cases. An empty array
	 * returns null without touching the result, so execute skips testing and the task stays
	 * Passed.
	 */
	private Market[] getMarkets(IExecutionContext executionContext, IDeviceTask task, DeviceTaskExecutionResult result)
	{
		String appList = task.getParameters().get(APPLIST_PARAMETER_NAME);		
		// The inline AppList parameter wins; the AppListFile parameter is only consulted when
		// AppList is absent or empty.
		if (appList == null || appList.isEmpty())
		{
			String appListFilePath = task.getParameters().get(APPLISTFILE_PARAMETER_NAME);
	        if (appListFilePath != null && !appListFilePath.isEmpty()) 
	        {
	        	File configFile = new File(appListFilePath);
	        	// A relative path is resolved against the task working directory, not the
	        	// process's current directory.
	        	if (!configFile.isAbsolute())
	    		{
	        		configFile = new File(executionContext.getTaskWorkingDir(), appListFilePath);
	    		}
	        	
	        	if (configFile.exists())
	        	{
	        		StringBuilder content = new StringBuilder();
		        	try (BufferedReader reader = Files.newReader(configFile, StandardCharsets.UTF_8)) 
		        	{
		        		String line  = null;
		        		while ((line = reader.readLine()) != null) 
		        		{
		        			content.append(line + System.lineSeparator());
		        		}
		        		
		        		appList = content.toString().trim();
		        		// Drops any text before the first '[', so "apps = [ {...} ]" becomes "[
		        		// {...} ]". With no '[' present indexOf gives -1, and Math.max keeps the
		        		// whole string.
		        		appList = appList.substring(Math.max(0, appList.indexOf("[")));
		        	} 
		        	catch (IOException e) 
		        	{
		        		result.setResultLevel(ResultLevel.Aborted);
		        		result.setAbortCount(1);
		        		result.setMessage(String.format("Failed to read config file. Error: %s", e.getMessage()));
		        		return null;
		        	}
			    }
	        	else
	        	{
	        		result.setResultLevel(ResultLevel.Aborted);
	        		result.setAbortCount(1);
	        		result.setMessage("The app list file does not exist or is not accessible. AppListFile=%s", appListFilePath);
	        		return null;
	        	}
	        }
		}
        
        if (appList == null || appList.isEmpty())
        {
        	result.setAbortCount(1);
			result.setResultLevel(ResultLevel.Aborted);
			result.setMessage("No valid app list is specified.");
        }
        
        Market[] markets = null;
        try 
        {
			markets = ObjectMapperHelper.parseJson(appList, Market[].class);
		} 
        catch (IOException e) 
        {
        	result.setAbortCount(1);
        	result.setResultLevel(ResultLevel.Aborted);
    		result.setMessage("Unable to parse the app list.");
		}
        
        // A zero-length array is treated the same as no list, so callers only ever see null or a
        // non-empty array.
        if (markets != null && markets.length == 0)
        {
        	return null;
        }
		
		return markets;
	}
	
	/**
	 * Streams the URL to the destination file and returns null on success or an error text on
	 * failure. TaskCancelledException is the only exception that escapes, so callers can tell a
	 * cancellation from a failed download.
	 */
	private String downloadApk(String url, String destination, ICancellationToken cancellationToken) throws TaskCancelledException
	{ 
		URLConnection urlConnection = null;
	    OutputStream outputStream = null;
	    InputStream inputStream = null;
	    
		try
		{
			int byteRead = 0;
			URL source = new URL(url);
			outputStream = new BufferedOutputStream(new FileOutputStream(destination));
			urlConnection  = source.openConnection();
			// 1800000 ms is 30 minutes, which matches the timeout message returned below.
			urlConnection.setReadTimeout(1800000);
			inputStream = urlConnection.getInputStream();
			byte[] buf = new byte[BUFFER_SIZE];
			while ((byteRead = inputStream.read(buf)) != -1) 
		    {
				// Checked between chunks, so a cancellation stops a long download within one read
				// instead of waiting for it to finish.
				checkCancellationToken(cancellationToken);
		        outputStream.write(buf, 0, byteRead);
		    }
		}
		catch (SocketTimeoutException e) 
		{
			return "Failed to download the package file (.pkg) within 30 minutes.";
		}
		catch (TaskCancelledException e)
		{
			// Rethrown before the generic catch so that cancellation is not turned into an
			// ordinary error message.
			throw e;
		}
		catch (Exception e)
		{
			return e.getMessage();			
		}
		finally
		{
			if (inputStream != null) 
	        {
	            try 
	            {
	            	inputStream.close();
	            }
	            catch (IOException e) 
	            {
					e.printStackTrace();
				}
	        }
			
			if (outputStream != null) 
	        {
	        	try 
	        	{
					outputStream.close();
				} 
	        	catch (IOException e) 
	        	{
					e.printStackTrace();
				}
	        }
		}
		
		return null;
	}
	
	/**
	 * Installs with reinstall enabled and returns null on success or the error text. Retryable
	 * errors are tried again after 5 seconds until currentRetry passes maxRetry; with the
	 * wrapper's 3 and 0 that gives at most four attempts.
	 */
	private String installApk(PCHostedAndroidDevice device, String destination, int maxRetry, int currentRetry)
	{
		String errorString = null;
		try
		{
			errorString = device.getDevice().installPackage(destination, true);
		}
		catch (InstallException e)
		{
			errorString = e.getMessage();
		}
		
		if (errorString != null)
		{
			// Errors that a retry cannot resolve are returned right away.
			if (!(errorString.equals("INSTALL_FAILED_OLDER_SDK") || 
				 errorString.equals("INSTALL_FAILED_MEDIA_UNAVAILABLE") ||
				 errorString.equals("INSTALL_FAILED_UID_CHANGED") ||
				 errorString.equals("INSTALL_FAILED_INSUFFICIENT_STORAGE") ||
				 errorString.equals("INSTALL_FAILED_VERSION_DOWNGRADE") ||
				 errorString.equals("No space left on device") ||
				 errorString.equals("INSTALL_FAILED_INVALID_APK") || 
				 errorString.equals("INSTALL_FAILED_SHARED_USER_INCOMPATIBLE") ||
				 errorString.equals("INSTALL_FAILED_UPDATE_INCOMPATIBLE") || 
				 errorString.equals("INSTALL_PARSE_FAILED_NO_CERTIFICATES") || 
				 errorString.equals("INSTALL_PARSE_FAILED_MANIFEST_MALFORMED") || 
				 errorString.equals("INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES"))) 
    		{
    			currentRetry++;
    			if (currentRetry <= maxRetry)
    			{
    				sendMessage("Installing apk failed. Retrying in 5 seconds... Error:%s", errorString);
    				GenUtil.sleep(5 * 1000);
    				return installApk(device, destination, maxRetry, currentRetry);
    			}
    			
    			sendMessage("Installing apk failed after %d retries.", maxRetry);
    		}
		}
		return errorString;
	}
	
	/**
	 * Entry point used by testApp: three retries on top of the first attempt.
	 */
	private String installApk(PCHostedAndroidDevice device, String destination)
	{
		return installApk(device, destination, 3, 0);
	}
	
	/**
	 * Returns null when the one-event launch output is empty, or reports one injected event with
	 * no "Error" or SecurityException. Otherwise it returns the output, and for output with more
	 * than two lines it drops the characters of the first line, keeping the line break after it.
	 */
	private String verifyOutput(String output)
	{
		if (output == null || output.isEmpty() || (output.contains("Events injected: 1") && !output.contains("Error") && !output.contains("java.lang.SecurityException")))
        {
        	return null;
        }
		
		String[] lines = output.split("\\r?\\n");
		if (lines.length > 2)
		{
			return output.substring(lines[0].length());
		}
		
		return output;
	}
	
	/**
	 * Returns the stack trace of an activity start crash for this package, or null if there is
	 * none. The trace is the matching line plus the lines right after it that start with a tab or
	 * "Caused by", and the first other line ends it.
	 */
	private String verifyErrorLog(String error, String packageName)
	{		
		if (error != null && error.length() > 0)
		{
			String errorPattern1 = "java.lang.RuntimeException: Unable to start activity ComponentInfo{" + packageName;
			String errorPattern = null;
			
			if (error.contains(errorPattern1))
			{
				errorPattern = errorPattern1;
			}
			
			if (errorPattern != null)
			{
				error = error.substring(error.indexOf(errorPattern));									
    			String[] errorLines = error.split("\\r?\\n");
    			StringBuilder sb = new StringBuilder();
    			sb.append(errorLines[0] + System.lineSeparator());
    			for (int i = 1; i < errorLines.length; i++)
        		{
    				if (errorLines[i].startsWith("\t") || errorLines[i].startsWith("Caused by"))
    				{
    					sb.append(errorLines[i] + System.lineSeparator());
    				}
    				else
    				{
    					break;
    				}
        		}
    			
    			return sb.toString();
			}
		}
				
		return null;
	}
	
	/**
	 * Polls "dumpsys activity top" once a second on an executor thread until the output mentions
	 * the package or the deadline passes. The caller blocks on the latch for the same timeout and
	 * gets true only if the poller counted it down.
	 */
	private boolean awaitApp(PCHostedAndroidDevice device, final String packageName, long timeout)
	{
		final String command = "dumpsys activity top";
		final CountDownLatch signal = new CountDownLatch(1);
		// The deadline is computed once here so that the poller and the latch wait cover the same
		// window.
		final long timeoutEpoch = new Date().getTime() + timeout;
		mPlatformServices.getExecutor().execute(new Runnable() 
		{
			@Override
			public void run() 
			{
				while (new Date().getTime() < timeoutEpoch)
        		{
					CollectingOutputReceiver receiver = new CollectingOutputReceiver();	
		        	try 
		        	{
						device.getDevice().executeShellCommand(command, receiver);
					} 
		        	catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) 
		        	{
		        		sendMessage("Dumpsys failed. Error:%s", e.getMessage());
		        		continue;
					}
		        	
		        	if (receiver.getOutput() != null && receiver.getOutput().contains(packageName))
		        	{
		        		signal.countDown();
		        		break;
		        	}
		        	
		        	GenUtil.sleep(1 * 1000);
        		}
			}
		});
		
		try
		{
			// Returns false both on timeout and on interruption, so the caller treats either one
			// as the app not starting.
			return signal.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) 
		{
			return false;
		}		
	}
	
	/**
	 * Launches the app with a one-event monkey run restricted to launcher activities, checks the
	 * monkey output, waits 5 seconds, then confirms the package is on top. Returns null on
	 * success, otherwise the first error found.
	 */
	private String launchApp(PCHostedAndroidDevice device, String packageName)
	{
		String error = null;
		String command = String.format("monkey -p %s -c android.intent.category.LAUNCHER 1", quoteShellArgument(packageName));
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();		
		// Listening has to start before the launch so that a crash during startup is captured in
		// mRuntimeError.
		super.startListenRuntimeError(null, null, device);		
		try
		{
			device.getDevice().executeShellCommand(command, receiver, 1, TimeUnit.MINUTES);
			error = verifyOutput(receiver.getOutput());
			if (error != null)
			{
				return error;
			}
			
			GenUtil.sleep(5 * 1000);
			
			if (!awaitApp(device, packageName, 20 * 10 * 1000))
			{
				return "Application did not start in  20 seconds.";
			}
		}
		catch (TimeoutException e) 
		{
			return e.getMessage();
		}
		catch (AdbCommandRejectedException e) 
		{
			return e.getMessage();
		} 
		catch (ShellCommandUnresponsiveException e) 
		{
			return e.getMessage();
		} 
		catch (IOException e) 
		{
			return e.getMessage();
		}
		finally
		{
			// Listening is stopped on every path before mRuntimeError is read below.
			super.stopListenRuntimeError();			
		}
		
		return verifyErrorLog(mRuntimeError.toString(), packageName);
	}
	
	/**
	 * Success is an empty output or one that reports all expected events injected. Otherwise a
	 * crash section is returned, a not-responding report alone passes, and any other output is
	 * returned whole as the error.
	 */
	private String verifyMonkeyTestOutput(String output, int expectedCount)
	{
		if (output == null || output.isEmpty() || output.contains("Events injected: " + expectedCount))
        {
        	return null;
        }
		
		String error = processCrash(output);
		if (error != null)
		{
			return error;
		}
		else
		{
			if (output.contains("// NOT RESPONDING: "))
			{
				// An ANR is only logged and does not cause a failure.
				return null;
			}
		}
		
		return output;
	}   
	
	/**
	 * For "x // CRASH: com.a\n// Long Msg: y", the cut at index + 3 keeps "CRASH: com.a..." and
	 * removing every "// " yields "CRASH: com.a\nLong Msg: y".
	 */
	private String processCrash(String output)
	{
		if (output.contains("// CRASH: "))
		{
			output = output.substring(output.indexOf("// CRASH: ") + 3);
			output = output.replace("// ", "");
			return output;
		}
		return null;
	}
	
	/**
	 * Runs 1000 random events with a 200 ms pause between them (at least 200 seconds of pauses)
	 * under a 10 minute shell timeout, then checks both the monkey output and the runtime errors
	 * captured during the run.
	 */
	private String runMonkeyTest(PCHostedAndroidDevice device, String packageName, ICancellationToken cancellationToken)
	{
		String error = null;
		int eventCount = 1000;
		String command = String.format("monkey -p %s --throttle 200 %d", quoteShellArgument(packageName), eventCount);
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		super.startListenRuntimeError(null, null, device);
		try
		{
	        device.getDevice().executeShellCommand(command, receiver, 10, TimeUnit.MINUTES);
	        error = verifyMonkeyTestOutput(receiver.getOutput(), eventCount);
	        if (error != null)
	        {
	        	return error;
	        }
	        else
	        {
	        	// The 2 second pause comes before listening stops in finally, giving late crash
	        	// output time to reach mRuntimeError.
	        	GenUtil.sleep(2 * 1000);
	        }
		} 
		catch (TimeoutException e) 
		{
			return e.getMessage();
		}
		catch (AdbCommandRejectedException e) 
		{
			return e.getMessage();
		} 
		catch (ShellCommandUnresponsiveException e) 
		{
			return e.getMessage();
		} 
		catch (IOException e) 
		{
			return e.getMessage();
		}
		finally
		{
			super.stopListenRuntimeError();			
		}
		
		return verifyErrorLog(mRuntimeError.toString(), packageName);
	}
	
	/**
	 * Wraps the value in single quotes for the device shell and turns each embedded quote into
	 * '\'' (close, escaped quote, reopen). For example, a'b becomes 'a'\''b'.
	 */
	private static String quoteShellArgument(String value)
	{
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Clears the package's data, then removes its leftover directories; failures are only reported
	 * as messages and never stop the caller.
	 */
	private void safeCleanupPackage(PCHostedAndroidDevice device, String packageName)
	{
		String quotedPackageName = quoteShellArgument(packageName);
		String command = "pm clear " + quotedPackageName;
		
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();	
    	try 
    	{
			device.getDevice().executeShellCommand(command, receiver);
		} 
    	catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) 
    	{
    		sendMessage("Cleanup package failed. Error: %s - %s", e.getClass().getName(), e.getMessage());
    	}
		
		// The * wildcards sit outside the quotes, so the shell still expands them next to the
		// quoted name, as in 'pkg'*. The last path empties all of /data/local/tmp, not just this
		// package's files.
		command = "rm -rf /data/data/" + quotedPackageName +
				  " /data/app/" + quotedPackageName + "* "  +
				  "/data/dalvik-cache/arm/*" +quotedPackageName + "*" +
				  " /data/dalvik-cache/profiles/" + quotedPackageName + 
				  " /sdcard/Android/data/" + quotedPackageName +
				  " /data/local/tmp/*";
		receiver = new CollectingOutputReceiver();	
    	try 
    	{
			device.getDevice().executeShellCommand(command, receiver);
		} 
    	catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) 
    	{
    		sendMessage("Cleanup package failed. Error: %s - %s", e.getClass().getName(), e.getMessage());
    	}
	}
	
	/**
	 * Any non-null result or InstallException counts as failure and is retried after 5 seconds
	 * until currentRetry passes maxRetry. Unlike installApk, no error is treated as final.
	 */
	private String uninstallApk(PCHostedAndroidDevice device, String packageName, int maxRetry, int currentRetry)
	{
		String errorString = null;
		try
		{
			errorString = device.getDevice().uninstallPackage(packageName);
		}
		catch (InstallException e)
		{
			// This assumes the InstallException has a cause; the cause's class name is joined to
			// the message to describe the failure.
			errorString = e.getCause().getClass().getName() + " - " +  e.getMessage();
		}
		
		if (errorString != null)
		{
			currentRetry++;
			if (currentRetry <= maxRetry)
			{
				sendMessage("Uninstalling apk failed. Retrying in 5 seconds... Error: %s", errorString);
				GenUtil.sleep(5 * 1000);
				return uninstallApk(device, packageName, maxRetry, currentRetry);
			}
			
			sendMessage("Uninstalling apk failed after %d retries.", maxRetry);
		}	
		
		return errorString;
	}
	
	/**
	 * Cleanup runs even when uninstalling failed, so leftover files are removed either way; the
	 * uninstall error is still what is returned.
	 */
	private String uninstallApk(PCHostedAndroidDevice device, String packageName)
	{
		String error = uninstallApk(device, packageName, 3, 0);		
		safeCleanupPackage(device, packageName);
		return error;
	}
	
	/**
	 * Retries a failed delete with a 1 second pause: up to four delete attempts and three pauses,
	 * then it gives up quietly.
	 */
	private void safeDeleteApk(String apkFile)
	{
		File file = new File(apkFile);
		int maxRetryDel = 3;
		
		while(file.exists())
		{	
			if (file.delete())
			{
                break;
            }
			
			if (maxRetryDel-- > 0)
			{
				GenUtil.sleep(1 * 1000);
			}
			else
			{
				break;
			}
		}
	}
	
	/**
	 * Runs the steps for one app and records one pass or one fail in result, plus a result detail.
	 * In install mode, launch and monkey failures are only logged and the app is left installed,
	 * so only download or install can fail. Otherwise the first failure skips the later steps and
	 * the app is uninstalled at the end.
	 */
	private void testApp(IExecutionContext executionContext,
			 			 ISmartDevice device,
			 			 IDeviceTask task,
			 			 ICancellationToken cancellationToken,
			 			 Market market, 
			 			 App app, 
			 			 boolean installMode, 
			 			 DeviceTaskExecutionResult result) throws TaskCancelledException
	{
		AndroidTopAppTestErrorType error = AndroidTopAppTestErrorType.None;
		String message = null;
		// A random file name keeps APKs from different apps from overwriting each other in the
		// shared working directory.
		String destination = new File(executionContext.getTaskWorkingDir(),  UUID.randomUUID().toString() + ".apk").getAbsolutePath();
		boolean installed = false;
		sendMessage("Downloading apk for '%s'...", app.getName());
		checkCancellationToken(cancellationToken);		
		message = downloadApk(app.getUrl(), destination, cancellationToken);		
		if (message != null)
		{
			error = AndroidTopAppTestErrorType.DownloadFailure;
			sendMessage("Downloading apk for '%s' failed. Message=%s", app.getName(), message);
		}
		else
		{
			sendMessage("Downloading apk for '%s' succeeded.", app.getName());
			sendMessage("Installing apk for '%s'... Path=%s", app.getName(), destination);
			checkCancellationToken(cancellationToken);
			message = installApk(((PCHostedAndroidDevice)device), destination);
			if (message != null)
			{
				error = AndroidTopAppTestErrorType.InstallationFailure;
				sendMessage("Installing apk for '%s' failed. Message=%s", app.getName(), message);
			}
			else
			{
				installed = true;
				sendMessage("Installing apk for '%s' succeeded.", app.getName());
				sendMessage("Launching '%s'... Package=%s", app.getName(), app.getPackage());
				checkCancellationToken(cancellationToken);
				message = launchApp(((PCHostedAndroidDevice)device), app.getPackage());				
				if (message != null)
				{
					sendMessage("Launching '%s' failed. Message=%s", app.getName(), message);
					if (!installMode)
					{
						error = AndroidTopAppTestErrorType.LauchFailure;
					}
				}
				else
				{
					sendMessage("Launching '%s' succeeded.", app.getName());
				}
				
				// Outside install mode, a failed launch skips the monkey test; in install mode the
				// test runs anyway.
				if (installMode || error == AndroidTopAppTestErrorType.None)
				{
					sendMessage("Running monkey test for '%s'... Package=%s", app.getName(), app.getPackage());
					checkCancellationToken(cancellationToken);
					message = runMonkeyTest(((PCHostedAndroidDevice)device), app.getPackage(), cancellationToken);
					if (message != null)
					{
						sendMessage("Running monkey test for '%s' failed. Message=%s", app.getName(), message);
						if (!installMode)
						{
							error = AndroidTopAppTestErrorType.MonkeyTestFailure;
						}
					}
					else
					{
						sendMessage("Running monkey test for '%s' succeeded.", app.getName());
					}
					
					if (!installMode && error == AndroidTopAppTestErrorType.None)
					{
						sendMessage("Uninstalling apk for '%s'... Package=%s", app.getName(), app.getPackage());
						checkCancellationToken(cancellationToken);
						message = uninstallApk(((PCHostedAndroidDevice)device), app.getPackage());
						// Cleared before the result is checked so that the final cleanup below
						// does not uninstall a second time, even when this uninstall failed.
						installed = false;
						if (message != null)
						{
							error = AndroidTopAppTestErrorType.UninstallationFailure;
							sendMessage("Uninstalling apk for '%s' failed. Message=%s", app.getName(), message);
						}
						else
						{
							sendMessage("Uninstalling apk for '%s' succeeded.", app.getName());
						}
					}
				}
			}
		}
		
		// The downloaded file is removed whatever happened, including after a failed download that
		// left a partial file.
		safeDeleteApk(destination);
		if (!installMode && installed)
		{
			// Reached when a launch or monkey failure skipped the normal uninstall. It uses the
			// retry overload directly, so safeCleanupPackage does not run here.
			uninstallApk(((PCHostedAndroidDevice)device), app.getPackage(), 3, 0);
		}
        
        if (error != AndroidTopAppTestErrorType.None)
        {
        	// message holds the text from the last step that ran, which is the failing step
        	// outside install mode.
        	sendResultDetail(error.value(), ResultLevel.Failed, String.format("Market:%s, App:%s, Package:%s, Url:%s, Error:%s",
    															   		  	   market.getName(),
    															   		  	   app.getName(),
    															   		  	   app.getPackage(),
    															   		  	   app.getUrl(),
    															   		  	   message));
        	result.setFailCount(result.getFailCount() + 1);
        }
        else
        {
        	sendResultDetail(error.value(), ResultLevel.Passed, String.format("Market:%s, App:%s, Package:%s, Url:%s",
						   		  	   market.getName(),
						   		  	   app.getName(),
						   		  	   app.getPackage(),
						   		  	   app.getUrl()));
        	result.setPassCount(result.getPassCount() + 1);
        }
	}
	
	@Override
	public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device, IDeviceTask task, ICancellationToken cancellationToken) throws TaskCancelledException 
	{
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);
		if (verifyDeviceType(device, result))
		{
			boolean installMode = false;
			String installModeArg = task.getParameters().get(INSTALLMODE_PARAMETER_NAME);
			// Install mode is on only for a case-insensitive "true"; any other value, or no value,
			// leaves it off.
			if (installModeArg != null && installModeArg.equalsIgnoreCase("true"))
			{
				installMode = true;
			}
			
			Market[] markets = getMarkets(executionContext, task, result);
			if (markets != null)
			{
				// The total across all markets is the denominator for the progress percentage;
				// markets with no apps add nothing.
				int appCount = 0;
				for (Market market : markets)
				{
					if (market.getApps() != null && market.getApps().length > 0)
					{
						appCount += market.getApps().length;
					}
				}
				
				try 
				{
					// Suppression is requested before any app is tested; if it is rejected, the
					// task fails without testing anything.
					final AutoExpiringActionRefreshToken token = executionContext.sendAgentCommand(AgentCommand.SuppressDeviceConnectionStateMonitor, task.getDeviceId(), null);
					// Keeps the suppression alive until the test loop ends.
					mPlatformServices.getExecutor().execute(new Runnable() 
					{
						@Override
						public void run() 
						{
							while (mContinue)
							{
								token.refresh();
								// Refreshing at half the refresh period keeps the suppression from
								// expiring between refreshes.
								GenUtil.sleep(token.getRefreshPeriod() / 2);
							}
						}
					});
				} 
				catch (AgentCommandRejectedException e) 
				{
					result.setResultLevel(ResultLevel.Failed);
					result.setFailCount(1);
					result.setMessage("Failed to suppress device connection state monitor. Error:%s", e.getMessage());
					return result;
				}
				
				try
				{
					sendMessage("Testing top %d  app(s) from %d market(s)...", appCount, markets.length);
					int index = 1;
					for (Market market : markets)
					{
						if (market.getApps() != null && market.getApps().length > 0)
						{
							for (App app : market.getApps())
							{
								checkCancellationToken(cancellationToken);
								sendMessage("Begin test: '%s/%s'. %d/%d", app.getName(), market.getName(), index, appCount);
								testApp(executionContext, device, task, cancellationToken, market, app, installMode, result);
								// Progress is computed as index * 100 / appCount with integer
								// division; for example, app 3 of 8 reports 37.
								sendProgress(index * 100 / appCount, "End test: '%s/%s'. (%d/%d, Passed=%d, Failed=%d)", 
										app.getName(), 
										market.getName(), 
										index,
										appCount,
										result.getPassCount() == null ? 0 : result.getPassCount(),
										result.getFailCount() == null ? 0 : result.getFailCount());
								index++;
							}
						}
					}
				}
				finally
				{
					// Cleared in finally so the refresh task stops even when testing is cancelled
					// or throws.
					mContinue = false;
				}
			}
		}
		
		// Any failed app turns the whole task Failed, overriding the Passed level set at the
		// start.
		if (result.getFailCount() > 0)
		{
			result.setResultLevel(ResultLevel.Failed);
		}
		
		return result;
	}
}
