// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
package com.ralrito.client;

public class DeviceTaskResultData {
	private String mName;
	private String mUnit;
	private Long mValue;

	public String getName() {
		return this.mName;
	}

	public void setName(String value) {
		this.mName = value;
	}

	public String getUnit() {
		return this.mUnit;
	}

	public void setUnit(String value) {
		this.mUnit = value;
	}

	public Long getValue() {
		return this.mValue;
	}

	public void setValue(Long value) {
		this.mValue = value;
	}
}
