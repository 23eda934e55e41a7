// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
package com.ralrito.client;

public enum DeviceHardwareIdResolverType {
	AsSerialNumber(0), AsImei(1), AsWLanMacAddress(2), AsEthernetMacAddress(3), AsBluetoothMacAddress(4), Custom(5);

	private final byte mValue;

	DeviceHardwareIdResolverType(int value) {
		this.mValue = (byte) value;
	}

	public byte value() {
		return this.mValue;
	}

	public static DeviceHardwareIdResolverType fromByte(byte value) {
		for (DeviceHardwareIdResolverType type : values()) {
			if (type.mValue == value) {
				return type;
			}
		}
		return null;
	}
}
