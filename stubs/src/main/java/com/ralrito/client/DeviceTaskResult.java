// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Written to <api>/results/<DeviceTaskId>.json.
package com.ralrito.client;

public class DeviceTaskResult {
	private String mDeviceTaskId;
	private String mSubscriptionId;
	private ResultLevel mResultLevel;
	private Integer mPassCount;
	private Integer mFailCount;
	private Integer mSkipCount;
	private Integer mAbortCount;
	private Integer mErrorCode;
	private String mMessage;

	public String getDeviceTaskId() {
		return this.mDeviceTaskId;
	}

	public void setDeviceTaskId(String value) {
		this.mDeviceTaskId = value;
	}

	public String getSubscriptionId() {
		return this.mSubscriptionId;
	}

	public void setSubscriptionId(String value) {
		this.mSubscriptionId = value;
	}

	public ResultLevel getResultLevel() {
		return this.mResultLevel;
	}

	public void setResultLevel(ResultLevel value) {
		this.mResultLevel = value;
	}

	public Integer getPassCount() {
		return this.mPassCount;
	}

	public void setPassCount(Integer value) {
		this.mPassCount = value;
	}

	public Integer getFailCount() {
		return this.mFailCount;
	}

	public void setFailCount(Integer value) {
		this.mFailCount = value;
	}

	public Integer getSkipCount() {
		return this.mSkipCount;
	}

	public void setSkipCount(Integer value) {
		this.mSkipCount = value;
	}

	public Integer getAbortCount() {
		return this.mAbortCount;
	}

	public void setAbortCount(Integer value) {
		this.mAbortCount = value;
	}

	public Integer getErrorCode() {
		return this.mErrorCode;
	}

	public void setErrorCode(Integer value) {
		this.mErrorCode = value;
	}

	public String getMessage() {
		return this.mMessage;
	}

	public void setMessage(String value) {
		this.mMessage = value;
	}
}
