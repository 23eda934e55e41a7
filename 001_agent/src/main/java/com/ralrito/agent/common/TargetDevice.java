/*
 * Pairs a device with an id that is assigned separately. The hardware id and connection state are
 * read from the wrapped device on every call rather than stored.
 */
package com.ralrito.agent.common;

import com.ralrito.agent.DeviceConnectionState;
import com.ralrito.agent.extension.ISmartDevice;

public class TargetDevice
{
    public TargetDevice(ISmartDevice device)
    {
        mDevice = device;
    }
    private ISmartDevice mDevice = null;
    public String getHardwareId()
    {
        return mDevice.getId();
    }
    
    /**
     * Set only through setId, and unrelated to the device's own getId, which is what getHardwareId
     * returns.
     */
    private String mId;
    public String getId()
    {
        return mId;
    }
    public void setId(String deviceId)
    {
        mId = deviceId;
    }
    
    public ISmartDevice getDevice()
    {
        return mDevice;
    }
    public void setDevice(ISmartDevice device)
    {
        mDevice = device;
    }
    
    public DeviceConnectionState getConnectionState()
    {
        return mDevice.getConnectionState();
    }
}
