/*
 * Prepares the task working directory and fills it with the job's packages. execute reads the
 * JobPackages parameter into an array, creates the working directory, then calls setupJobPackages.
 * For each package, setupJobPackages downloads it into a local cache if it is missing, using an
 * access string from the execution context, and then copies it from the cache into the working
 * directory. Every step writes into one result object, and each later step runs only while the
 * level is still Passed. A job with no packages passes after the directory is created.
 */
package com.ralrito.agent.task;

import com.microsoft.azure.storage.StorageException;
import com.ralrito.agent.ExecutionContext;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.common.IPackageCacheManager;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.JobPackage;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PCHostJobSetupExecutor extends DeviceTaskExecutorBase {

	public PCHostJobSetupExecutor(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	private static final String PACKAGES_PARAMETER_NAME = "JobPackages";

	/**
	 * createDirectories also creates missing parents and succeeds if the directory already exists;
	 * an IOException marks the result Failed, so execute skips package setup.
	 */
	private void createWorkingDir(String workingDir, DeviceTaskExecutionResult result) {

		sendMessage("Creating job execution working directory...");
		try {
			Files.createDirectories(Paths.get(workingDir));
			sendProgress(1, "Creating job execution working directory succeeded.");
		} catch (IOException e) {
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage("Failed to create working directory. Exception: %s", e.getMessage());
		}
	}

	private void setupJobPackages(ExecutionContext executionContext, JobPackage[] pkgs,
			DeviceTaskExecutionResult result, ICancellationToken cancellationToken) throws TaskCancelledException {

		// Packages are handled in array order; the first failure returns at once, leaving earlier
		// packages already copied and later ones untouched.
		for (JobPackage pkg : pkgs) {

			String parameterString = String.format("PackageId=%s, Version=%s", pkg.getId(), pkg.getVersion());

			sendMessage("Processing package '%s'... %s", pkg.getName(), parameterString);

			checkCancellationToken(cancellationToken);

			IPackageCacheManager packageCacheManager = mPlatformServices.createPackageCacheManager();
			if (!packageCacheManager.hasPackage(pkg)) {
				sendMessage("Package '%s' does not exist in the cache store. Downloading the package from server... %s", pkg.getName(), parameterString);

				// An access string is fetched only for packages missing from the cache; null or
				// empty fails the whole task.
				String sas = executionContext.getPackageAccessString(pkg, false);
				if (sas == null || sas.isEmpty()) {
					String message = String.format("Failed to get access string to job package %s. %s", pkg.getName(), parameterString);
					result.setResultLevel(ResultLevel.Failed);
					result.setFailCount(1);
					result.setMessage(message);
					sendMessage(message);
					return;
				}

				try {
					packageCacheManager.cachePackage(pkg, sas, cancellationToken);
					sendMessage("Getting package '%s' succeeded. %s", pkg.getName(), parameterString);
				} catch (StorageException | URISyntaxException | IOException e) {
					result.setFailCount(1);
					result.setResultLevel(ResultLevel.Failed);
					String message = String.format("Failed to download job package '%s'. %s, Exception: %s", pkg.getName(), parameterString, e.getMessage());
					result.setMessage(message);
					sendMessage(message);
					return;
				}

			} else {
				sendMessage("Package '%s' already exists in the cache store. %s", pkg.getName(), parameterString);
			}

			// Checked again after a download that may have been long, so a cancelled task stops
			// before copying.
			checkCancellationToken(cancellationToken);

			// copy cached package to working dir
			try {
				sendMessage("Copying package '%s' to working directory... %s", pkg.getName(), parameterString);
				// Runs for freshly downloaded and already cached packages alike.
				packageCacheManager.copyPackage(pkg, executionContext.getTaskWorkingDir());
				sendMessage("Copying package '%s' to working directory succeeded. %s", pkg.getName(), parameterString);
			} catch (IOException e) {
				result.setFailCount(1);
				result.setResultLevel(ResultLevel.Failed);
				result.setMessage(String.format("Failed to copy job package '%s' to task working directory. %s, Exception: %s",
						pkg.getName(), parameterString, e.getMessage()));
				return;
			}
		}
	}

	@Override
	public DeviceTaskExecutionResult execute(IExecutionContext executionContext, ISmartDevice device,
			IDeviceTask task, ICancellationToken cancellationToken) throws TaskCancelledException {

		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);

		// Get packages
		JobPackage[] jobPackages = null;
		try {
			// The cast throws ClassCastException for any other task type. A parse error marks the
			// task Aborted rather than Failed.
			jobPackages = ((DeviceTaskImpl) task).getParameterValueByName(PACKAGES_PARAMETER_NAME, JobPackage[].class);
		} catch (IOException e) {
			result.setResultLevel(ResultLevel.Aborted);
			result.setAbortCount(1);
			result.setMessage("Unable to parse JobPackages parameter. %s", e.getMessage());
		}

		// skipped when the packages parameter could not be parsed
		if (result.getResultLevel() == ResultLevel.Passed) {
			createWorkingDir(executionContext.getTaskWorkingDir(), result);
		}
		
		if (result.getResultLevel() == ResultLevel.Passed) {
			if (jobPackages == null || jobPackages.length <= 0) {
				sendMessage("No package associated with the job.");
			} else {
			
				sendMessage("%d package(s) associated with the job.", jobPackages.length);
				// The cast gives access to getPackageAccessString, which setupJobPackages needs.
				setupJobPackages((ExecutionContext)executionContext, jobPackages, result, cancellationToken);
			}
		}
		
		if (result.getResultLevel() == ResultLevel.Passed) {
			result.setPassCount(1);
		}

		sendProgress(100, "Task Completed");
		return result;
	}
}
