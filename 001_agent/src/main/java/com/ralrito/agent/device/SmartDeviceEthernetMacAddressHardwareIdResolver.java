/*
 * Uses a device's Ethernet MAC address, returned unchanged, as its hardware id.
 */
package com.ralrito.agent.device;

import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;

public class SmartDeviceEthernetMacAddressHardwareIdResolver implements ISmartDeviceHardwareIdResolver {

	@Override
	public String getHardwareId(SmartDevice device) {
		return device.getEthernetMacAddress();
	}

}
