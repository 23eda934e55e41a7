/*
 * Resolves comma-separated source and destination task parameters into absolute paths and copies
 * each pair through a pluggable ICopyFileExecutor. copy calls verifyParameters first, which fills
 * mFiles and mOverwrite and records any problem in the result object. Only when that succeeds does
 * copy walk mFiles, choosing copyDirectory or copyFile for each source. The allow flags control
 * how each side's paths are resolved, so they must be set before copy runs.
 */
package com.ralrito.agent.task;

import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.ICancellationToken;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ResultLevel;
import com.ralrito.agent.extension.TaskCancelledException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Copies files or directories from sources to destinations.
 */
class CopyFilesHelper {
	/**
	 * Maps each resolved source path to its destination. A source listed twice keeps only its last
	 * destination, and HashMap order decides the copy order. Entries added by one verification
	 * stay for later calls on the same instance.
	 */
	private HashMap<String, String> mFiles = new HashMap<String, String>();
	/**
	 * Used when the overwrite parameter is absent or empty.
	 */
	private boolean mOverwrite = true;
	private ICopyFileExecutor mExecutor;

	private String mSrcsParamName;
	private String mDestsParamName;
	private boolean mRequireDetinations;
	private String mOverwriteParamName;
	private boolean mSrcAllowEnvironmentVariables = true;
	private boolean mDestAllowEnvironmentVariables = true;
	private boolean mSrcAllowSystemTokens = true;
	private boolean mDestAllowSystemTokens = true;
	private boolean mSrcAllowRelativePath = true;
	private boolean mDestAllowRelativePath = true;

	/**
	 * The destination parameter is checked as required only when requireDestinations is true;
	 * otherwise it may be left out and destinations are derived from the sources.
	 */
	CopyFilesHelper(ICopyFileExecutor executor, String sourcesParameterName,
			String destinationsParameterName, String overwriteParameterName,
			boolean requireDestinations) {
		mExecutor = executor;
		mSrcsParamName = sourcesParameterName;
		mDestsParamName = destinationsParameterName;
		mOverwriteParamName = overwriteParameterName;
		mRequireDetinations = requireDestinations;
	}

	void setSourceAllowEnvironmentVariables(boolean allow) {
		mSrcAllowEnvironmentVariables = allow;
	}

	void setDestinationAllowEnvironmentVariables(boolean allow) {
		mDestAllowEnvironmentVariables = allow;
	}

	void setSourceAllowSystemTokens(boolean allow) {
		mSrcAllowSystemTokens = allow;
	}

	void setDestinationAllowSystemTokens(boolean allow) {
		mDestAllowSystemTokens = allow;
	}

	void setSourceAllowRelativePath(boolean allow) {
		mSrcAllowRelativePath = allow;
	}

	void setDestinationAllowRelativePath(boolean allow) {
		mDestAllowRelativePath = allow;
	}

	/*
	 * Checks that the given parameter of the task is present and not empty.
	 * Otherwise the result is marked as aborted with a message.
	 * 
	 * @param task device task
	 * 
	 * @param parameterName name of the required parameter
	 * 
	 * @param result task execution result object
	 */
	boolean verifyRequiredParameter(IDeviceTask task, String parameterName,
			DeviceTaskExecutionResult result) {
		// A missing key, a null value and an empty string all count as absent; a value of only
		// spaces passes this check.
		if (!task.getParameters().containsKey(parameterName)
				|| task.getParameters().get(parameterName) == null
				|| task.getParameters().get(parameterName).isEmpty()) {
			result.setResultLevel(ResultLevel.Aborted);
			result.setAbortCount(1);
			result.setMessage("Required parameter '%s' is not specified.",
					parameterName);
			return false;
		}
		return true;
	}
	
	public boolean verifyParameters(IExecutionContext executionContext,
			IDeviceTask task, DeviceTaskExecutionResult result) {
		String message = null;

		if (!verifyRequiredParameter(task, mSrcsParamName, result)) {
			return false;
		}
		if (mRequireDetinations) {
			if (!verifyRequiredParameter(task, mDestsParamName, result)) {
				return false;
			}
		}

		// String.split drops trailing empty strings, so a value of "," gives an empty array and
		// reaches the check below. Entries are not trimmed, so "a, b" yields " b".
		String[] sourceFiles = task.getParameters().get(mSrcsParamName)
				.split(",");
		if (sourceFiles.length == 0) {
			message = String.format("'%s' parameter cannot be empty.",
					mSrcsParamName);
			result.setResultLevel(ResultLevel.Failed);
			result.setFailCount(1);
			result.setMessage(message);
			return false;
		}
		String tmp = null;
		for (int i = 0; i < sourceFiles.length; i++) {
			// replace possible "\" by File.separator
			tmp = sourceFiles[i].replace("\\", File.separator);
			if (mSrcAllowEnvironmentVariables) {
				tmp = GenUtil.substituteEnvironmentVariables(tmp,
						result);
				// A null from substitution stops verification with false; this method sets no
				// result fields at this point.
				if(tmp == null){
					return false;
				}
			}
			if (mSrcAllowSystemTokens) {
				tmp = GenUtil.substituteSystemTokens(
						executionContext, tmp, result);
				if(tmp == null){
					return false;
				}
			}
			// Relative paths are resolved against the task working directory, so "logs/a.txt"
			// becomes <workdir>/logs/a.txt.
			if (mSrcAllowRelativePath && !new File(tmp).isAbsolute()) {
				tmp = new File(executionContext.getTaskWorkingDir(), tmp)
						.getAbsolutePath();
			}
			sourceFiles[i] = tmp;
		}

		String destFilesStr = task.getParameters().get(mDestsParamName);
		String[] destFiles = null;
		if (destFilesStr != null && destFilesStr.length() > 0) {
			destFiles = destFilesStr.split(",");
			// Counts must match after splitting, so sources "a,b" with destinations "x," fail
			// because the trailing empty destination is dropped.
			if (destFiles.length != sourceFiles.length) {
				message = String.format("'%s' and '%s' must have same length.",
						mSrcsParamName, mDestsParamName);
				result.setResultLevel(ResultLevel.Failed);
				result.setFailCount(1);
				result.setMessage(message);
				return false;
			}
			for (int i = 0; i < destFiles.length; i++) {
				tmp = destFiles[i].replace("\\", File.separator);
				if (mDestAllowEnvironmentVariables) {
					tmp = GenUtil.substituteEnvironmentVariables(tmp,
							result);
					if(tmp == null){
						return false;
					}
				}
				if (mDestAllowSystemTokens) {
					tmp = GenUtil.substituteSystemTokens(
							executionContext, tmp, result);
					if(tmp == null){
						return false;
					}
				}
				if (mDestAllowRelativePath && !new File(tmp).isAbsolute()) {
					tmp = new File(executionContext.getTaskWorkingDir(), tmp)
							.getAbsolutePath();
				}
				destFiles[i] = tmp;
			}
		} else {
			// Each default destination is the source's file name inside the working directory, so
			// /data/in/report.txt becomes <workdir>/report.txt and two sources that share a name
			// get the same target.
			destFiles = new String[sourceFiles.length];
			for (int i = 0; i < sourceFiles.length; i++) {
				destFiles[i] = new File(executionContext.getTaskWorkingDir(),
						new File(sourceFiles[i]).getName()).getAbsolutePath();
			}
		}

		for (int i = 0; i < sourceFiles.length; i++) {
			mFiles.put(sourceFiles[i], destFiles[i]);
		}
		String overwriteStr = task.getParameters().get(mOverwriteParamName);
		if (overwriteStr != null && overwriteStr.length() > 0) {
			// The comparison ignores case, so "TRUE" and "False" are accepted; any other non-empty
			// text fails the task.
			if ("true".equalsIgnoreCase(overwriteStr)) {
				mOverwrite = true;
			} else if ("false".equalsIgnoreCase(overwriteStr)) {
				mOverwrite = false;
			} else {
				message = String.format(
						"Invalid value for '%s' parameter. 'True' or 'False' is expected.",
						mOverwriteParamName);
				result.setResultLevel(ResultLevel.Failed);
				result.setFailCount(1);
				result.setMessage(message);
				return false;
			}
		}

		return true;
	}

	/**
	 * Starts as Passed; a failed verification leaves Aborted or Failed in the result and skips
	 * copying.
	 */
	DeviceTaskExecutionResult copy(IExecutionContext executionContext,
			ISmartDevice device, IDeviceTask task,
			ICancellationToken cancellationToken) throws TaskCancelledException {
		DeviceTaskExecutionResult result = new DeviceTaskExecutionResult();
		result.setResultLevel(ResultLevel.Passed);

		if (verifyParameters(executionContext, task, result)) {
			// A TaskCancelledException from the executor leaves the loop and copy, so the
			// remaining pairs are not copied and no result is returned.
			for (String source : mFiles.keySet()) {
				String destination = mFiles.get(source);
				File sourceFile = new File(source);
				File destFile = new File(destination);

				try {
					if (sourceFile.isDirectory()) {// source directory
						mExecutor.copyDirectory(sourceFile, destFile,
								mOverwrite, cancellationToken);
					} else {
						mExecutor.copyFile(sourceFile, destFile, mOverwrite,
								cancellationToken);
					}
				} catch (IOException e) {
					// A failed pair does not stop the loop: the remaining pairs still run, the
					// fail count stays 1 and the message holds only the last failure.
					result.setResultLevel(ResultLevel.Failed);
					result.setFailCount(1);
					result.setMessage(
							"Failed to copy file or directory. Source=%s, Destination:%s, Exception: %s",
							source, destination, GenUtil.formatException(e));
				}
			}
		}

		// The pass count is set only when no step changed the level.
		if (result.getResultLevel() == ResultLevel.Passed) {
			result.setPassCount(1);
		}
		return result;
	}
}
