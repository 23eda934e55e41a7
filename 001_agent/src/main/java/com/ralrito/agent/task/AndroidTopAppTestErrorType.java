/*
 * Gives each top-app test outcome a byte code from 0 (None) to 5; fromByte searches values()
 * linearly and returns null for unknown codes.
 */
package com.ralrito.agent.task;

public enum AndroidTopAppTestErrorType {
	None((byte) 0),
	DownloadFailure((byte) 1),
	InstallationFailure((byte) 2),
	LauchFailure((byte) 3),
	MonkeyTestFailure((byte) 4),
	UninstallationFailure((byte) 5);
	
	private byte mValue;
	
	AndroidTopAppTestErrorType(byte value)
	{
		mValue = value;
	}
	
	public byte value()
	{
		return mValue;
	}

	public static AndroidTopAppTestErrorType fromByte(byte value) {
		for(AndroidTopAppTestErrorType f : values()) {
			if(f.mValue == value) return f; 
		}
		return null;
	}
}
