// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// The values are bits of the platform mask kept in a subscription setting; All has every bit.
package com.ralrito.client;

public enum DevicePlatformType {
	All(63), Android(1), eLinux(32), iOS(2), Linux(16), Windows(4), WindowsCE(8);

	private final byte mValue;

	DevicePlatformType(int value) {
		this.mValue = (byte) value;
	}

	public byte value() {
		return this.mValue;
	}
}
