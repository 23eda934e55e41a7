package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;

/**
 * Event data for an application that is stopping, holding the reason string given at construction.
 */
public class ApplicationStoppingEventArgs extends EventArgs
{
	private String mReason;
	
	public ApplicationStoppingEventArgs(String reason)
	{
		this.mReason = reason;
	}
	
	public String getReason()
	{
		return this.mReason;
	}
}
