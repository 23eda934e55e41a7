package com.ralrito.agent.task;

import com.android.ddmlib.InstallException;
import com.google.common.io.Files;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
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
import java.util.UUID;

/**
 * Batch-installs remote APKs, grouped by market, on to the
 * PC-hosted android device.
 *
 */
public class PCHostedAndroidDeviceBatchInstallRemoteApkExecutor
	extends PCHostedAndroidDeviceExecutorBase {
	
	/**
	 * Parameter name: the app list in json
	 */
	private static final String APPLIST_PARAMETER_NAME = "AppList";
	
	/**
	 * Parameter name: the path to the app list file
	 */
	private static final String APPLISTFILE_PARAMETER_NAME = "AppListFile";
	
	/**
	 * The buffer size for downloads.
	 */
	private static final int BUFFER_SIZE = 1024; // 1KB
	
	/**
	 * Initializes a new instance of the {@link PCHostedAndroidDeviceBatchInstallRemoteApkExecutor} class.
	 * @param platformServices The platform services.
	 */
	public PCHostedAndroidDeviceBatchInstallRemoteApkExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	/**
	 * Gets the app markets and their apps from the parameters.
	 * @param executionContext The execution context.
	 * @param task The task.
	 * @param result The execution result to be updated.
	 * @return Returns the app markets and their apps from the parameters. Null if there are none or on error.
	 */
	private Market[] getMarkets(
		IExecutionContext executionContext,
		IDeviceTask task,
		DeviceTaskExecutionResult result) {
		
		// Process "AppList" parameter
		String json = task.getParameters().get(APPLIST_PARAMETER_NAME);
		if (json == null || json.isEmpty()) {
			// Now we honor the "AppListFile" paramter
			String appListFilePath = task.getParameters().get(APPLISTFILE_PARAMETER_NAME);
			if (appListFilePath != null && !appListFilePath.isEmpty()) {
				File file = new File(appListFilePath);
				
				if (!file.isAbsolute()) {
					// Try with the task working directory
					file = new File(executionContext.getTaskWorkingDir(), appListFilePath);
				}
				
				if (!file.exists()) {
					result.setResultLevel(ResultLevel.Aborted);
					result.setAbortCount(1);
					result.setMessage("The app list file does not exist or is not accessible. AppListFile=%s", appListFilePath);
					return null;
				}
				
				StringBuilder sbContent = new StringBuilder();
				try (BufferedReader reader = Files.newReader(file, StandardCharsets.UTF_8)) {
					String line = null;
					while ((line = reader.readLine()) != null) {
						sbContent.append(line + System.lineSeparator());
					}
					
					// Skip characters between start and the first appearance of '['
					json = sbContent.toString().trim();
					json = json.substring(Math.max(0, json.indexOf("[")));
				}
				catch (IOException ex) {
					result.setResultLevel(ResultLevel.Aborted);
					result.setAbortCount(1);
					result.setMessage(String.format("Failed to read config file. Error: %s", ex.getMessage()));
					return null;
				}
			}
		}
		
		if (json == null || json.isEmpty()) {
			result.setAbortCount(1);
			result.setResultLevel(ResultLevel.Aborted);
			result.setMessage("No valid app list is specified.");
			return null;
		}
		
		Market[] markets = null;
		try {
			markets = ObjectMapperHelper.parseJson(json, Market[].class);
		}
		catch (IOException ex) {
			result.setAbortCount(1);
			result.setResultLevel(ResultLevel.Aborted);
			result.setMessage("Unable to parse the app list.");
		}
		
		if (markets != null && markets.length == 0) {
			markets = null;
		}
		
		return markets;
	}
	
	/**
	 * Downloads the specified apk to local.
	 * @param url The apk file url.
	 * @param destination The local destination.
	 * @param cancellationToken The cancellation token.
	 * @return Returns the error string, including error code and message, if got one. Null otherwise.
	 * @throws TaskCancelledException The task is cancelled.
	 */
	private String downloadApk(
		String url,
		String destination,
		ICancellationToken cancellationToken) throws TaskCancelledException {
		int bytesRead = 0;
		URLConnection connection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		
		try {
			URL resource = new URL(url);
			outputStream = new BufferedOutputStream(new FileOutputStream(destination));
			connection = resource.openConnection();
			// 30 minutes
			connection.setReadTimeout(1800000);
			inputStream = connection.getInputStream();
			
			byte[] buf = new byte[BUFFER_SIZE];
			while ((bytesRead = inputStream.read(buf)) != -1) {
				checkCancellationToken(cancellationToken);
				outputStream.write(buf, 0, bytesRead);
			}
		} catch (SocketTimeoutException ex) {
			return "Failed to download the package file (.pkg) within 30 minutes.";
		} catch (TaskCancelledException ex) {
			throw ex;
		} catch (Exception ex) {
			return ex.getMessage();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Installs a local apk package to a given device.
	 * @param device The PC-hosted android device to install the app to.
	 * @param destination The local package file path.
	 * @param maxRetry The maximum number of retries when the installation fails.
	 * @param currentRetry The current number of retries when the installation fails.
	 * @return Returns the error string, including error code and message, if got one. Null otherwise.
	 * @throws IOException no space left on device, stop installation.
	 */
	private String installApk(
		PCHostedAndroidDevice device,
		String destination,
		int maxRetry,
		int currentRetry) throws IOException {
		String error = null;
		try {
			error = device.getDevice().installPackage(destination, true);
		} catch (InstallException ex) {
			error = ex.getMessage();
		}
		
		if (error != null &&
			(error.equals("INSTALL_FAILED_INSUFFICIENT_STORAGE") ||
			 error.equals("No space left on device"))) {
			throw new IOException("No space left on device.");
		} else if (error != null &&
			!error.equals("INSTALL_FAILED_OLDER_SDK") &&
			!error.equals("INSTALL_FAILED_MEDIA_UNAVAILABLE") &&
			!error.equals("INSTALL_FAILED_UID_CHANGED") &&
			!error.equals("INSTALL_FAILED_INSUFFICIENT_STORAGE") &&
			!error.equals("INSTALL_FAILED_VERSION_DOWNGRADE") &&
			!error.equals("No space left on device") &&
			!error.equals("INSTALL_FAILED_INVALID_APK") &&
			!error.equals("INSTALL_FAILED_SHARED_USER_INCOMPATIBLE") &&
			!error.equals("INSTALL_FAILED_UPDATE_INCOMPATIBLE") &&
			!error.equals("INSTALL_PARSE_FAILED_NO_CERTIFICATES") &&
			!error.equals("INSTALL_PARSE_FAILED_MANIFEST_MALFORMED") &&
			!error.equals("INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES")) {
			if (++currentRetry <= maxRetry) {
				sendMessage("Installing apk failed. Retrying in 5 seconds... Error:%s", error);
				
				GenUtil.sleep(5000);
				return installApk(device, destination, maxRetry, currentRetry);
			} else {
				sendMessage("Installing apk failed after %d retries.", maxRetry);
			}
		}
		
		return error;
	}
	
	/**
	 * Installs a local apk package to a given device.
	 * @param device The PC-hosted android device to install the app to.
	 * @param destination The local package file path.
	 * @return Returns the error string, including error code and message, if got one. Null otherwise.
	 * @throws IOException no space left on device, stop installation.
	 */
	private String installApk(
		PCHostedAndroidDevice device,
		String destination) throws IOException {
		return installApk(
			device,
			destination,
			3,
			0);
	}
	
	/**
	 * Safely delete the specified apk file from the disk.
	 * @param apkFile The path to the apk file.
	 */
	private void safeDeleteApk(String apkFile) {
		int maxRetryDel = 3;
		File file = new File(apkFile);
		while (file.exists() && !file.delete() && maxRetryDel-- > 0) {
			GenUtil.sleep(1000);
		}
	}
	
	// ----------------------------- Processing layer -----------------------------
	
	/**
	 * Installs an app and adds the installation result to the execution result.
	 * @param executionContext The execution context.
	 * @param device The target device.
	 * @param task The device task.
	 * @param cancellationToken The cancellation token.
	 * @param market The app market.
	 * @param app The app to install.
	 * @param result The overall device task execution result.
	 * @throws TaskCancelledException
	 * @throws IOException The storage of the device is full.
	 */
	private void installApp(
		IExecutionContext executionContext,
		ISmartDevice device,
		IDeviceTask task,
		ICancellationToken cancellationToken,
		Market market,
		App app,
		DeviceTaskExecutionResult result) throws TaskCancelledException, IOException {
		AndroidTopAppTestErrorType error = AndroidTopAppTestErrorType.None;
		String message = null;
		
		// Prepare the apk local path
		String destination = new File(executionContext.getTaskWorkingDir(), UUID.randomUUID().toString() + ".apk").getAbsolutePath();
		
		// Download the package to the local folder
		sendMessage("Downloading apk for '%s'...", app.getName());
		checkCancellationToken(cancellationToken);
		message = downloadApk(app.getUrl(), destination, cancellationToken);
		if (message != null) {
			error = AndroidTopAppTestErrorType.DownloadFailure;
			sendMessage("Downloading apk for '%s' failed. Message=%s", app.getName(), message);
		}
		// Install the apk package
		else {
			sendMessage("Downloading apk for '%s' succeeded.", app.getName());
			sendMessage("Installing apk for '%s'... Path=%s", app.getName(), destination);
			
			checkCancellationToken(cancellationToken);
			message = installApk(
				(PCHostedAndroidDevice)device,
				destination);
			if (message != null) {
				error = AndroidTopAppTestErrorType.InstallationFailure;
				sendMessage("Installing apk for '%s' failed. Message=%s", app.getName(), message);
			} else {
				sendMessage("Installing apk for '%s' succeeded.", app.getName());
			}
		}
		
		// Safely delete the apk package on the hard disk
		safeDeleteApk(destination);
		
		if (error != AndroidTopAppTestErrorType.None) {
			sendResultDetail(
				error.value(),
				ResultLevel.Failed,
				String.format("Group:%s, App:%s, Package:%s, Url:%s, Error:%s",
					market.getName(), app.getName(), app.getPackage(), app.getUrl(), message));
			result.setFailCount(result.getFailCount() + 1);
		} else {
			sendResultDetail(
				error.value(),
				ResultLevel.Passed,
				String.format("Group:%s, App:%s, Package:%s, Url:%s",
					market.getName(), app.getName(), app.getPackage(), app.getUrl()));
			result.setPassCount(result.getPassCount() + 1);
		}
	}
	
	/**
	 * Implements the functional core of the task execution.
	 * @param executionContext The task execution context.
	 * @param device The target device.
	 * @param task The task.
	 * @param cancellationToken The task cancellation token.
	 * @return Returns the task execution result.
	 * @throws TaskCancelledException The task is cancelled.
	 */
	@Override
	public DeviceTaskExecutionResult execute(
		IExecutionContext executionContext,
		ISmartDevice device,
		IDeviceTask task,
		ICancellationToken cancellationToken) throws TaskCancelledException {
		
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);
		if (verifyDeviceType(device, result)) {
			// Get the app markets and their corresponding apps from the parameters
			Market[] markets = getMarkets(executionContext, task, result);
			if (markets != null) {
				// Calculate the number of apps to install
				int totalApps = 0;
				for (Market market : markets) {
					if (market.getApps() != null && market.getApps().length > 0){
						totalApps += market.getApps().length;
					}
				}
				sendMessage("Installing %d app(s)...", totalApps);
				
				int installedApp = 1;
				try {
					// Install all the apps
					for (Market market : markets) {
						// Skip this market when there is no apps to install
						if (market.getApps() == null || market.getApps().length == 0) {
							continue;
						}
						
						for (App app : market.getApps()) {
							checkCancellationToken(cancellationToken);
							
							// Install one app
							sendMessage("Begin installation: '%s/%s', %d/%d", app.getName(), market.getName(), installedApp, totalApps);
							installApp(executionContext, device, task, cancellationToken, market, app, result);
							sendProgress(
								installedApp * 100 / totalApps,
								"End installation: '%s/%s'. (%d/%d, Passed=%d, Failed=%d)",
								app.getName(),
								market.getName(),
								installedApp,
								totalApps,
								result.getPassCount() == null ? 0 : result.getPassCount(),
								result.getFailCount() == null ? 0 : result.getFailCount());
							
							installedApp++;
						}
					}
				} catch (TaskCancelledException ex) {
					throw ex;
				} catch (Exception ex) {
					// A fatal error (e.g. the device runs out of storage): count all the uninstalled apps as aborted
					result.setFailCount(result.getFailCount() + 1);
					result.setAbortCount(result.getAbortCount() + (totalApps - installedApp));
					result.setMessage("Installation aborted due to fatal error. " + ex.getMessage());
				}
			}
		}
		
		// Mark the result as failed if any app fails installation
		if (result.getFailCount() > 0) {
			result.setResultLevel(ResultLevel.Failed);
		}
		
		return result;
	}
}
