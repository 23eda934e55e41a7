// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Appended to the array in <api>/results/<TaskExecutionId>-data.json.
package com.ralrito.client;

public class DeviceTaskResultDataCollection {
	private String mSubscriptionId;
	private String mTaskExecutionId;
	private Byte mType;
	private String mLabel;
	private DeviceTaskResultData[] mData;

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

	public String getLabel() {
		return this.mLabel;
	}

	public void setLabel(String value) {
		this.mLabel = value;
	}

	public DeviceTaskResultData[] getData() {
		return this.mData;
	}

	public void setData(DeviceTaskResultData[] value) {
		this.mData = value;
	}
}
