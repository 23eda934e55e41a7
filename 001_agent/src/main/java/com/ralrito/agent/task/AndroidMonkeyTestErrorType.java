/*
 * Names the kinds of monkey-test errors with byte codes 1 to 4. There is no zero entry, so
 * fromByte(0), or any other unmatched byte, returns null.
 */
package com.ralrito.agent.task;

public enum AndroidMonkeyTestErrorType 
{
	AndroidRuntime((byte) 0x01),
	Anr((byte) 0x02),
	Crash((byte) 0x03),
	Fatal((byte) 0x04);
	
	private byte mValue;
	
	AndroidMonkeyTestErrorType(byte value)
	{
		mValue = value;
	}
	
	public byte value()
	{
		return mValue;
	}
	
	public static AndroidMonkeyTestErrorType fromByte(byte value){
		for ( AndroidMonkeyTestErrorType f :values()){
			if(f.mValue == value) return f;
		}
		return null;
	}
}
