// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
package com.ralrito.client;

public enum ResultLevel {
	Passed(0), Failed(1), Aborted(2), Timeout(3), Skipped(4);

	private final byte mValue;

	ResultLevel(int value) {
		this.mValue = (byte) value;
	}

	public byte value() {
		return this.mValue;
	}

	public static ResultLevel fromByte(byte value) {
		for (ResultLevel level : values()) {
			if (level.mValue == value) {
				return level;
			}
		}
		return null;
	}
}
