/*
 * Installs one named job package into the task's working directory. execute checks the PackageName
 * and PackageVersion parameters, looks the package up and replaces its version with the requested
 * one. installPackage then makes sure the package is in the local cache, downloading it with an
 * access string when it is missing, and copies it into the working directory. Failures are written
 * into the shared result rather than thrown; only cancellation leaves as TaskCancelledException.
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
import com.ralrito.agent.extension.IJobPackage;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.JobPackage;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.IOException;
import java.net.URISyntaxException;

public class PCHostInstallPackageExecutor extends DeviceTaskExecutorBase {
	private static final String PACKAGENAME_PARAMETER_NAME = "PackageName";

	private static final String VERSION_PARAMETER_NAME = "PackageVersion";

	public PCHostInstallPackageExecutor(
			IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	/**
	 * Runs three steps in order: cache check, optional download, copy. Each failure sets fail
	 * count 1 and level Failed, then returns at once, so later steps never run on a package that
	 * did not arrive.
	 */
	private void installPackage(ExecutionContext executionContext,
			ICancellationToken cancellationToken, IJobPackage pkg,
			DeviceTaskExecutionResult result) throws TaskCancelledException {
		String parameterString = String.format("PackageId=%s, Version=%s",
				pkg.getId(), pkg.getVersion());

		sendMessage("Processing package... " + parameterString);
		// Checked before the cache manager is created, so a task cancelled while queued does no
		// cache work.
		checkCancellationToken(cancellationToken);

		IPackageCacheManager packageCacheManager = mPlatformServices
				.createPackageCacheManager();
		if (!packageCacheManager.hasPackage(pkg.getId(), pkg.getVersion())) {
			sendMessage("Package does not exist in the cache store. Downloading the package from server... "
					+ parameterString);

			// The access string is only requested on a cache miss; a cached package is copied
			// without contacting the server.
			String sas = executionContext.getPackageAccessString(pkg, false);
			if (sas == null) {
				result.setResultLevel(ResultLevel.Failed);
				result.setFailCount(1);
				result.setMessage(
						"Failed to get access string to package. %s",
						parameterString);
				return;
			} else {
				if (sas == null || sas.isEmpty()) {
					result.setFailCount(1);
					result.setResultLevel(ResultLevel.Failed);
					result.setMessage("Failed to get access string to package. "
							+ parameterString);
					return;
				}

				// A cancellation during the download is rethrown; other errors are reported below as
				// a failed result.
				try {
					packageCacheManager.cachePackage(pkg, sas,
							cancellationToken);

					// After this point the package is in the cache, which is where copyPackage
					// below reads it from.
					sendMessage("Getting package succeeded. "
							+ parameterString);
				} catch (StorageException | URISyntaxException | IOException e) {
					result.setFailCount(1);
					result.setResultLevel(ResultLevel.Failed);
					result.setMessage(String
							.format("Failed to download package. %s, Exception: %s",
									parameterString, e.getMessage()));
					return;
				}
			}
		} else {
			sendMessage("Package already exists in the cache store. "
					+ parameterString);
		}

		// Second check between caching and copying, so a cancellation that arrives once the
		// download has finished still skips the copy.
		checkCancellationToken(cancellationToken);
		try {
			sendMessage("Copying package to working directory... "
					+ parameterString);

			packageCacheManager.copyPackage(pkg,
					executionContext.getTaskWorkingDir());

			sendMessage("Copying package to working directory succeeded. "
					+ parameterString);
		} catch (IOException e) {
			result.setFailCount(1);
			result.setResultLevel(ResultLevel.Failed);
			result.setMessage(String.format(
					"Failed to copy package to task working directory. %s, Exception: %s",
					parameterString, e.getMessage()));
			return;
		}
	}

	/**
	 * Returns null both when the package is unknown and when the lookup throws IOException. The
	 * caller checks only for null, because the result already holds the matching Failed message.
	 */
	private IJobPackage getPackage(IExecutionContext executionContext,
			String packageName, DeviceTaskExecutionResult result) {
		IJobPackage pkg = null;
		try {
			pkg = executionContext.getPackage(packageName);
			if (pkg == null) {
				result.setResultLevel(ResultLevel.Failed);
				result.setFailCount(1);
				result.setMessage("Package does not exist. PackageName='%s'",
						packageName);
			}
		} catch (IOException e) {
			e.printStackTrace();
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage(
					"Failed to get package information. PackageName='%s'",
					packageName);
		}

		return pkg;
	}

	@Override
	public DeviceTaskExecutionResult execute(
			IExecutionContext executionContext, ISmartDevice device,
			IDeviceTask task, ICancellationToken cancellationToken)
			throws TaskCancelledException {
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);

		// Both parameters must pass before any lookup. If either check returns false, nothing else
		// runs and control falls through to the pass-count check.
		if (verifyRequiredParameter(task, PACKAGENAME_PARAMETER_NAME, result)) {
			if (verifyRequiredParameter(task, VERSION_PARAMETER_NAME, result)) {
				// Both values are trimmed, so " 1.2 " is used as "1.2".
				String packageName = task.getParameters().get(
						PACKAGENAME_PARAMETER_NAME).trim();
				String version = task.getParameters().get(
						VERSION_PARAMETER_NAME).trim();
				IJobPackage pkg = getPackage(executionContext,
						packageName, result);
				if (pkg != null) {
					((JobPackage) pkg).setVersion(version);
					// The cast is needed because getPackageAccessString is called on
					// ExecutionContext inside installPackage.
					installPackage((ExecutionContext) executionContext,
							cancellationToken, pkg, result);
				}
			}
		}

		// A pass is counted only if no step lowered the level from the Passed value set at the
		// start.
		if (result.getResultLevel() == ResultLevel.Passed) {
			result.setPassCount(1);
		}

		return result;
	}
}
