// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
package com.ralrito.client;

public class PackageRequestResult {
	private final PackageInfo[] mData;

	PackageRequestResult(PackageInfo[] data) {
		this.mData = data;
	}

	public PackageInfo[] getData() {
		return this.mData;
	}
}
