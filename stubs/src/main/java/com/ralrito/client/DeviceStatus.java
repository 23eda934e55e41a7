// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
package com.ralrito.client;

public enum DeviceStatus {
	Ready, Offline
}
