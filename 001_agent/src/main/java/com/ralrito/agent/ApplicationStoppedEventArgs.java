package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;

/**
 * Event data for a stopped application, holding the exit code given at construction.
 */
public class ApplicationStoppedEventArgs extends EventArgs
{
	private int mExitCode;
	
	public ApplicationStoppedEventArgs(int exitCode)
	{
		this.mExitCode = exitCode;
	}
	
	public int exitCode()
	{
		return mExitCode;
	}
}
