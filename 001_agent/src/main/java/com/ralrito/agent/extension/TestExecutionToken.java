/*
 * Mutable ITestExecutionToken whose token and signature start null and are set independently
 * through setters.
 */
package com.ralrito.agent.extension;

public class TestExecutionToken implements ITestExecutionToken {

	private String mToken;
	public String getToken(){
		return mToken;
	}

	public void setToken(String value){
		mToken = value;
	}

	private String mSignature;
	public String getSignature() {
		return mSignature;
	}

	public void setSignature(String value) {
		mSignature = value;
	}
}
