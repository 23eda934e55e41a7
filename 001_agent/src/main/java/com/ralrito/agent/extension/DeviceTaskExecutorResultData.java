/*
 * One named measurement with a unit and a whole-number value, which Jackson maps to the JSON keys
 * Name, Unit and Value. Any field may be null.
 */
package com.ralrito.agent.extension;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceTaskExecutorResultData implements IDeviceTaskExecutorResultData {
	@JsonProperty("Name")
	private String mName;

	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value;
	}

	@JsonProperty("Unit")
	private String mUnit;

	public String getUnit() {
		return mUnit;
	}

	public void setUnit(String value) {
		mUnit = value;
	}

	@JsonProperty("Value")
	private Long mValue;

	public Long getValue() {
		return mValue;
	}

	public void setValue(Long value) {
		mValue = value;
	}

}
