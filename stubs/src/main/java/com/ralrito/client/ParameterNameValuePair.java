// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
package com.ralrito.client;

public class ParameterNameValuePair {
	private String mParameterName;
	private String mParameterValue;

	public String getParameterName() {
		return this.mParameterName;
	}

	public void setParameterName(String value) {
		this.mParameterName = value;
	}

	public String getParameterValue() {
		return this.mParameterValue;
	}

	public void setParameterValue(String value) {
		this.mParameterValue = value;
	}
}
