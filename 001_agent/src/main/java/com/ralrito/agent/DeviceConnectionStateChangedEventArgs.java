/*
 * Event data for a device whose connection state changed, holding the states before and after the
 * change. The device and its id come from DeviceEventArgs.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.TargetDevice;

public class DeviceConnectionStateChangedEventArgs extends DeviceEventArgs
{
	private final DeviceConnectionState mPreviousState;
	private final DeviceConnectionState mNewState;

    /**
     * For example, a newly found device is reported with Unknown as the previous state and Ready
     * as the new one.
     */
    public DeviceConnectionStateChangedEventArgs(TargetDevice device, DeviceConnectionState previousState, DeviceConnectionState newState)
	{
		super(device);
		this.mPreviousState = previousState;
		this.mNewState = newState;
	}
	
	public DeviceConnectionState getPreviousState()
	{
        return this.mPreviousState;
    }

	public DeviceConnectionState getNewState()
	{
        return this.mNewState;
    }
}
