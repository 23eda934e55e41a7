// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Appended to the array in <api>/results/<TaskExecutionId>-details.json.
package com.ralrito.client;

public class DeviceTaskResultDetail {
	private String mSubscriptionId;
	private String mTaskExecutionId;
	private Byte mType;
	private ResultLevel mResult;
	private String mMessage;

	public String getSubscriptionId() {
		return this.mSubscriptionId;
	}

	public void setSubscriptionId(String value) {
		this.mSubscriptionId = value;
	}

	public String getTaskExecutionId() {
		return this.mTaskExecutionId;
	}

	public void setTaskExecutionId(String value) {
		this.mTaskExecutionId = value;
	}

	public Byte getType() {
		return this.mType;
	}

	public void setType(Byte value) {
		this.mType = value;
	}

	public ResultLevel getResult() {
		return this.mResult;
	}

	public void setResult(ResultLevel value) {
		this.mResult = value;
	}

	public String getMessage() {
		return this.mMessage;
	}

	public void setMessage(String value) {
		this.mMessage = value;
	}
}
