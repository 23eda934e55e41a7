// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Both endpoints are folders on this machine: the auth folder holds applications.properties, the
// api folder is the lab folder the managers read and write (see LabStore).
package com.ralrito.client;

public class ConnectionContext {
	private static String sAuthEndpoint;
	private static String sApiEndpoint;

	public static void init(String authEndpoint, String apiEndpoint) {
		sAuthEndpoint = authEndpoint;
		sApiEndpoint = apiEndpoint;
	}

	static String getAuthEndpoint() {
		return sAuthEndpoint;
	}

	static String getApiEndpoint() {
		return sApiEndpoint;
	}
}
