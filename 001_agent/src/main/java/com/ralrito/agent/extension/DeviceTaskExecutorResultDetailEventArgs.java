/*
 * Event reporting one result level with a type byte and a text. The constructor's message is what
 * getLabel returns, because the class has no separate label field.
 */
package com.ralrito.agent.extension;

import com.ralrito.agent.common.EventArgs;

public class DeviceTaskExecutorResultDetailEventArgs extends EventArgs implements IDeviceTaskExecutorResultDetailEventArgs {

	private Byte mType;
	
	private ResultLevel mResultLevel;
	
	private String mMessage;
	
	public DeviceTaskExecutorResultDetailEventArgs(Byte type, ResultLevel result, String message){
		mType = type;
		mResultLevel = result;
		mMessage = message;
	}
	
	@Override
	public Byte getType() {
		return mType;
	}

	@Override
	public String getLabel() {
		return mMessage;
	}

	@Override
	public ResultLevel getResult() {
		return mResultLevel;
	}

}
