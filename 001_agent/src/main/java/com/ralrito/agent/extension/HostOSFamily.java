/*
 * Host operating system families, each tied to a fixed byte code.
 */
package com.ralrito.agent.extension;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum HostOSFamily {

	Windows((byte)0),
	Linux((byte)1),
	MacOS((byte)2),
	Unix((byte)3),
	Android((byte)4),
	iOS((byte)5),
	WinCE((byte)6),
	Unknown((byte)100);
	
	private byte mValue;
	
	HostOSFamily(byte value){
		mValue = value;
	}

	public byte value() {
		return mValue;
	}

	/**
	 * Jackson builds the enum from its byte code. A code that matches no constant, such as 7,
	 * gives null rather than an error.
	 */
	@JsonCreator
	public static HostOSFamily fromByte(byte value) {
		for (HostOSFamily type : HostOSFamily.values()) {
			if (type.mValue == value)
				return type;
		}
		return null;
	}	
}
