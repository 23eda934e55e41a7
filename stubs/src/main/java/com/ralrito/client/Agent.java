// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Stored as a JSON file in the lab folder (see LabStore); the keys are the property names.
package com.ralrito.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Agent {
	private String mId;
	private String mSubscriptionId;
	private String mApplicationId;
	private String mVersion;
	private String mSecurityStamp;
	private AgentStatus mStatus;
	private boolean mIsEnabled;
	private OSFamily mOSFamily;
	private String mOSName;
	private String mOSArch;
	private String mOSVersion;
	private String mJavaVendor;
	private String mJavaVersion;
	private String mEthernetMacAddress;
	private String mWLanMacAddress;
	private String mIPAddress;
	private String mName;
	private String mSerialNumber;
	private String mHardwareId;

	public String getId() {
		return this.mId;
	}

	public void setId(String value) {
		this.mId = value;
	}

	public String getSubscriptionId() {
		return this.mSubscriptionId;
	}

	public void setSubscriptionId(String value) {
		this.mSubscriptionId = value;
	}

	public String getApplicationId() {
		return this.mApplicationId;
	}

	public void setApplicationId(String value) {
		this.mApplicationId = value;
	}

	public String getVersion() {
		return this.mVersion;
	}

	public void setVersion(String value) {
		this.mVersion = value;
	}

	public String getSecurityStamp() {
		return this.mSecurityStamp;
	}

	public void setSecurityStamp(String value) {
		this.mSecurityStamp = value;
	}

	public AgentStatus getStatus() {
		return this.mStatus;
	}

	public void setStatus(AgentStatus value) {
		this.mStatus = value;
	}

	@JsonProperty("Enabled")
	public boolean isEnabled() {
		return this.mIsEnabled;
	}

	@JsonProperty("Enabled")
	public void setIsEnabled(boolean value) {
		this.mIsEnabled = value;
	}

	public OSFamily getOSFamily() {
		return this.mOSFamily;
	}

	public void setOSFamily(OSFamily value) {
		this.mOSFamily = value;
	}

	public String getOSName() {
		return this.mOSName;
	}

	public void setOSName(String value) {
		this.mOSName = value;
	}

	public String getOSArch() {
		return this.mOSArch;
	}

	public void setOSArch(String value) {
		this.mOSArch = value;
	}

	public String getOSVersion() {
		return this.mOSVersion;
	}

	public void setOSVersion(String value) {
		this.mOSVersion = value;
	}

	public String getJavaVendor() {
		return this.mJavaVendor;
	}

	public void setJavaVendor(String value) {
		this.mJavaVendor = value;
	}

	public String getJavaVersion() {
		return this.mJavaVersion;
	}

	public void setJavaVersion(String value) {
		this.mJavaVersion = value;
	}

	public String getEthernetMacAddress() {
		return this.mEthernetMacAddress;
	}

	public void setEthernetMacAddress(String value) {
		this.mEthernetMacAddress = value;
	}

	public String getWLanMacAddress() {
		return this.mWLanMacAddress;
	}

	public void setWLanMacAddress(String value) {
		this.mWLanMacAddress = value;
	}

	public String getIPAddress() {
		return this.mIPAddress;
	}

	public void setIPAddress(String value) {
		this.mIPAddress = value;
	}

	public String getName() {
		return this.mName;
	}

	public void setName(String value) {
		this.mName = value;
	}

	public String getSerialNumber() {
		return this.mSerialNumber;
	}

	public void setSerialNumber(String value) {
		this.mSerialNumber = value;
	}

	public String getHardwareId() {
		return this.mHardwareId;
	}

	public void setHardwareId(String value) {
		this.mHardwareId = value;
	}
}
