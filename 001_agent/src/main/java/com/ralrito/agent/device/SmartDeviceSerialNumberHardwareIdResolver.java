/*
 * Uses a device's serial number, returned unchanged, as its hardware id.
 */
package com.ralrito.agent.device;

import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;

public class SmartDeviceSerialNumberHardwareIdResolver implements ISmartDeviceHardwareIdResolver {

	@Override
	public String getHardwareId(SmartDevice device) {
		return device.getSerialNumber();
	}

}
