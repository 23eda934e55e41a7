/*
 * Maps each app-startup performance test error to a one-byte code from 0 (None) to 4; fromByte
 * does a linear search over values().
 */
package com.ralrito.agent.task;

public enum AndroidAppStartupPerformaceTestErrorType {
	None((byte)0),
	RebootFailure((byte) 1),
	StartAppFailure((byte) 2),
	GetBootTimeFailure((byte) 3),
	GetMemoryDataFailure((byte) 4);
	private byte mValue;
	
	AndroidAppStartupPerformaceTestErrorType(byte value){
		mValue = value;
	}
	
	public byte value(){
		return mValue;
	}

	public static AndroidAppStartupPerformaceTestErrorType fromByte(byte value) {
		for(AndroidAppStartupPerformaceTestErrorType f : values()) {
			if(f.mValue == value) return f; 
		}
		// Any byte with no matching constant gives null.
		return null;
	}
}
