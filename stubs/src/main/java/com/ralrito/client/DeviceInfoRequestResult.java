// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
package com.ralrito.client;

public class DeviceInfoRequestResult {
	private final DeviceInfo[] mData;

	DeviceInfoRequestResult(DeviceInfo[] data) {
		this.mData = data;
	}

	public DeviceInfo[] getData() {
		return this.mData;
	}
}
