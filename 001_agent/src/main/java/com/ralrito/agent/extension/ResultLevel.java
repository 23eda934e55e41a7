/*
 * Task outcome levels, each tied to a fixed byte code.
 */
package com.ralrito.agent.extension;

public enum ResultLevel {
	Passed((byte)0),
	Failed((byte)1),
	Aborted((byte)2),
	Timeout((byte)3),
	Skipped((byte)4);
	
	
	private byte mValue;
	
	ResultLevel(byte value){
		mValue = value;
	}

	public byte value() {
		return mValue;
	}

	/**
	 * Finds the level by its code. An unknown code, such as 9, gives null.
	 */
	public static ResultLevel fromByte(byte value) {
		for (ResultLevel type : ResultLevel.values()) {
			if (type.mValue == value)
				return type;
		}
		return null;
	}
}
