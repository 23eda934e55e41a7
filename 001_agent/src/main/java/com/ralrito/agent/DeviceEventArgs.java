/*
 * Base event data naming a device, either by a TargetDevice, whose id is read at construction, or
 * by id alone, in which case getDevice returns null.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;
import com.ralrito.agent.common.TargetDevice;

public class DeviceEventArgs extends EventArgs
{
	private final TargetDevice mDevice;
	private final String mDeviceId;
	
	public DeviceEventArgs(TargetDevice device)
	{
		// The assert only runs when assertions are enabled; otherwise a null device fails on
		// getId.
		assert(device != null);
		this.mDevice = device;
		this.mDeviceId = device.getId();
	}
	
	public DeviceEventArgs(String deviceId)
	{
		assert(deviceId != null);
		this.mDevice = null;
		this.mDeviceId = deviceId;		
	}
	
	public TargetDevice getDevice() 
	{
        return this.mDevice;
    }
	
	public String getDeviceId()
	{
        return this.mDeviceId;
    }
}
