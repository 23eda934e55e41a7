// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Read from a package record <api>/packages/<Id>.json.
package com.ralrito.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PackageInfo {
	private String mId;
	private String mName;
	private String mFileName;
	private String mSubscriptionId;
	private boolean mCompressed;

	public String getId() {
		return this.mId;
	}

	public void setId(String value) {
		this.mId = value;
	}

	public String getName() {
		return this.mName;
	}

	public void setName(String value) {
		this.mName = value;
	}

	public String getFileName() {
		return this.mFileName;
	}

	public void setFileName(String value) {
		this.mFileName = value;
	}

	public String getSubscriptionId() {
		return this.mSubscriptionId;
	}

	public void setSubscriptionId(String value) {
		this.mSubscriptionId = value;
	}

	@JsonProperty("Compressed")
	public boolean isCompressed() {
		return this.mCompressed;
	}

	@JsonProperty("Compressed")
	public void setCompressed(boolean value) {
		this.mCompressed = value;
	}
}
