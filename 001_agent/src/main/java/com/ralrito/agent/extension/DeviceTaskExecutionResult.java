/*
 * Mutable outcome of one device task, returned by IDeviceTaskExecutor.execute. It holds a result
 * level, pass, fail, skip and abort counts, a message and an optional error code.
 */
package com.ralrito.agent.extension;

/**
*
* Represent the result of executing this task.
* 
*/
public class DeviceTaskExecutionResult {

	private ResultLevel mResultLevel;

	public ResultLevel getResultLevel() {
		return mResultLevel;
	}

	public void setResultLevel(ResultLevel value) {
		mResultLevel = value;
	}

	/**
	 * The counts start at zero. Level, message and error code start null until they are set.
	 */
	private Integer mPassCount = 0;

	public Integer getPassCount() {
		return mPassCount;
	}

	public void setPassCount(Integer value) {
		mPassCount = value;
	}

	private Integer mFailCount = 0;

	public Integer getFailCount() {
		return mFailCount;
	}

	public void setFailCount(Integer value) {
		mFailCount = value;
	}

	private Integer mSkipCount = 0;

	public Integer getSkipCount() {
		return mSkipCount;
	}

	public void setSkipCount(Integer value) {
		mSkipCount = value;
	}

	private Integer mAbortCount = 0;

	public Integer getAbortCount() {
		return mAbortCount;
	}

	public void setAbortCount(Integer value) {
		mAbortCount = value;
	}

	private String mMessage;

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String value) {
		mMessage = value;
	}
	
	/**
	 * Builds the message with String.format, so a bad format or a missing argument throws
	 * IllegalFormatException. For example, ("%d of %d passed", 3, 5) gives "3 of 5 passed".
	 */
	public void setMessage(String format, Object ... args) {
		setMessage(String.format(format, args));
	}

	private Integer mErrorCode;

	public Integer getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(Integer value) {
		mErrorCode = value;
	}
}
