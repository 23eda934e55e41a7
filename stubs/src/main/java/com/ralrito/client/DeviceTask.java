// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Read from a queued task file <api>/tasks/<deviceId>/*.json; Timeout is in minutes.
package com.ralrito.client;

public class DeviceTask {
	private String mId;
	private String mName;
	private String mDeviceId;
	private String mSubscriptionId;
	private String mJobExecutionId;
	private String mJobTaskExecutionId;
	private String mTaskTypeId;
	private int mTimeout;
	private ParameterNameValuePair[] mParameters;

	public String getId() {
		return this.mId;
	}

	public void setId(String value) {
		this.mId = value;
	}

	public String getName() {
		return this.mName;
	}

	public void setName(String value) {
		this.mName = value;
	}

	public String getDeviceId() {
		return this.mDeviceId;
	}

	public void setDeviceId(String value) {
		this.mDeviceId = value;
	}

	public String getSubscriptionId() {
		return this.mSubscriptionId;
	}

	public void setSubscriptionId(String value) {
		this.mSubscriptionId = value;
	}

	public String getJobExecutionId() {
		return this.mJobExecutionId;
	}

	public void setJobExecutionId(String value) {
		this.mJobExecutionId = value;
	}

	public String getJobTaskExecutionId() {
		return this.mJobTaskExecutionId;
	}

	public void setJobTaskExecutionId(String value) {
		this.mJobTaskExecutionId = value;
	}

	public String getTaskTypeId() {
		return this.mTaskTypeId;
	}

	public void setTaskTypeId(String value) {
		this.mTaskTypeId = value;
	}

	public int getTimeout() {
		return this.mTimeout;
	}

	public void setTimeout(int value) {
		this.mTimeout = value;
	}

	public ParameterNameValuePair[] getParameters() {
		return this.mParameters;
	}

	public void setParameters(ParameterNameValuePair[] value) {
		this.mParameters = value;
	}
}
