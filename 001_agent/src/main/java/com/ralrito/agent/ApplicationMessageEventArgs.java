/*
 * Carries one message raised for a device: its text, its MessageType and the device id, stamped
 * with the creation time.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;

import java.util.Date;

public class ApplicationMessageEventArgs extends EventArgs
{
	private final String mMessage;
	private final MessageType mType;
	private final String mDeviceId;
	private final long mTime;
	
	public ApplicationMessageEventArgs(String deviceId, MessageType type, String message)
	{
		this.mDeviceId = deviceId;
		this.mMessage = message;
		this.mType = type;
		// The time is taken once here, in milliseconds since the epoch, so getTime reports when
		// the object was built, not when it was handled.
		this.mTime = new Date().getTime();
	}
	
	public String getMessage() 
	{
        return this.mMessage;
    }
	
	public MessageType getType()
	{
        return this.mType;
    }
	
	public String getDeviceId()
	{
        return this.mDeviceId;
    }
	
    public long getTime()
	{
        return this.mTime;
    }
}
