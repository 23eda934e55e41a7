/*
 * Plain holder for a device's custom hardware id and name, which Jackson maps from and to the JSON
 * keys hardware_id and hardware_name.
 */
package com.ralrito.agent.device;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SmartDeviceCustomProperty {
	
	@JsonProperty("hardware_id")
	private String mHardwareId;

	public String getHardwareId(){
		return mHardwareId;
	}

	public void setHardwareId(String value){
		mHardwareId = value;
	}

	@JsonProperty("hardware_name")
	private String mHardwareName;

	public String getHardwareName(){
		return mHardwareName;
	}

	public void setHardwareName(String value){
		mHardwareName = value;
	}
}
