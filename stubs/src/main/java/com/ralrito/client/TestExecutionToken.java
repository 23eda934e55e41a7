// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
package com.ralrito.client;

public class TestExecutionToken {
	private final String mToken;
	private final String mSignature;

	TestExecutionToken(String token, String signature) {
		this.mToken = token;
		this.mSignature = signature;
	}

	public String getToken() {
		return this.mToken;
	}

	public String getSignature() {
		return this.mSignature;
	}
}
