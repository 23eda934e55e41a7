/*
 * Strategy that derives a hardware id string from a SmartDevice.
 */
package com.ralrito.agent.extension;

import com.ralrito.agent.device.SmartDevice;

public interface ISmartDeviceHardwareIdResolver {
	String getHardwareId(SmartDevice device);
}
