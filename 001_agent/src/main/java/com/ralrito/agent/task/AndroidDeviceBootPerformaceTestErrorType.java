/*
 * Pairs each device-boot performance test error with a one-byte code from 0 to 3; fromByte scans
 * values() and returns null for any other byte.
 */
package com.ralrito.agent.task;

public enum AndroidDeviceBootPerformaceTestErrorType {
	None((byte) 0),
	RebootFailure((byte) 1),
	GetBootTimeFailure((byte) 2),
	GetMemoryDataFailure((byte) 3);
	private byte mValue;
	
	AndroidDeviceBootPerformaceTestErrorType(byte value){
		mValue = value;
	}
	
	public byte value(){
		return mValue;
	}

	public static AndroidDeviceBootPerformaceTestErrorType fromByte(byte value) {
		for(AndroidDeviceBootPerformaceTestErrorType f : values()) {
			if(f.mValue == value) return f; 
		}
		return null;
	}

}
