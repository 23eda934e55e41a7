/*
 * Event carrying a labelled batch of measurements with a type byte. The array is stored and
 * returned as given, so changes made by whoever holds it show through.
 */
package com.ralrito.agent.extension;

import com.ralrito.agent.common.EventArgs;

public class DeviceTaskExecutorResultDataEventArgs extends EventArgs implements IDeviceTaskExecutorResultDataEventArgs {

	private Byte mType;
	
	private IDeviceTaskExecutorResultData[] mData; 
	
	private String mLabel;
	
	public DeviceTaskExecutorResultDataEventArgs(Byte type, String label, IDeviceTaskExecutorResultData[] data){
		mType = type;
		mLabel = label;
		mData = data;
	}
	
	@Override
	public Byte getType() {
		return mType;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public IDeviceTaskExecutorResultData[] getData() {
		return mData;
	}

}
