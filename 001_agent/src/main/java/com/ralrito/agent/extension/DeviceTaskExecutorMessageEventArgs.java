/*
 * Progress event from a task executor that pairs a progress value with a message. Both are set
 * once in the constructor and either may be null.
 */
package com.ralrito.agent.extension;

import com.ralrito.agent.common.EventArgs;

public class DeviceTaskExecutorMessageEventArgs extends EventArgs implements IDeviceTaskExecutorMessageEventArgs {

	private Integer mProgress;
	
	private String mMessage;
	
	public DeviceTaskExecutorMessageEventArgs(Integer progress, String message){
		mProgress = progress;
		mMessage = message;
	}
	
	@Override
	public Integer getProgress() {
		return mProgress;
	}

	@Override
	public String getMessage() {
		return mMessage;
	}
}
