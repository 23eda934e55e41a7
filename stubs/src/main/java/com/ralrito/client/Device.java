// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Stored as a JSON file in the lab folder (see LabStore); the keys are the property names.
package com.ralrito.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Device {
	private String mId;
	private String mAgentId;
	private String mSubscriptionId;
	private String mHardwareId;
	private String mName;
	private boolean mIsEnabled;
	private boolean mIsVirtual;
	private String mBluetoothMacAddress;
	private String mBrand;
	private Integer mBuiltInStorage;
	private DeviceCategory mCategory;
	private String mCPUAbi;
	private String mCPUAbi2;
	private String mEthernetIPAddress;
	private String mEthernetMacAddress;
	private Integer mExternalStorage;
	private String mFirmwareVersion;
	private String mIMEI;
	private String mLanguage;
	private String mManufacturer;
	private String mModel;
	private String mOSArch;
	private OSFamily mOSFamily;
	private String mOSName;
	private String mOSVersion;
	private Integer mPhysicalRAM;
	private String mPlatform;
	private String mRegion;
	private String mResolution;
	private String mSdkVersion;
	private String mSerialNumber;
	private Integer mDisplayHeight;
	private Integer mDisplayWidth;
	private String mWlanIPAddress;
	private String mWLanMacAddress;

	public String getId() {
		return this.mId;
	}

	public void setId(String value) {
		this.mId = value;
	}

	public String getAgentId() {
		return this.mAgentId;
	}

	public void setAgentId(String value) {
		this.mAgentId = value;
	}

	public String getSubscriptionId() {
		return this.mSubscriptionId;
	}

	public void setSubscriptionId(String value) {
		this.mSubscriptionId = value;
	}

	public String getHardwareId() {
		return this.mHardwareId;
	}

	public void setHardwareId(String value) {
		this.mHardwareId = value;
	}

	public String getName() {
		return this.mName;
	}

	public void setName(String value) {
		this.mName = value;
	}

	@JsonProperty("Enabled")
	public boolean isEnabled() {
		return this.mIsEnabled;
	}

	@JsonProperty("Enabled")
	public void setIsEnabled(boolean value) {
		this.mIsEnabled = value;
	}

	@JsonProperty("Virtual")
	public boolean isVirtual() {
		return this.mIsVirtual;
	}

	@JsonProperty("Virtual")
	public void setIsVirtual(boolean value) {
		this.mIsVirtual = value;
	}

	public String getBluetoothMacAddress() {
		return this.mBluetoothMacAddress;
	}

	public void setBluetoothMacAddress(String value) {
		this.mBluetoothMacAddress = value;
	}

	public String getBrand() {
		return this.mBrand;
	}

	public void setBrand(String value) {
		this.mBrand = value;
	}

	public Integer getBuiltInStorage() {
		return this.mBuiltInStorage;
	}

	public void setBuiltInStorage(Integer value) {
		this.mBuiltInStorage = value;
	}

	public DeviceCategory getCategory() {
		return this.mCategory;
	}

	public void setCategory(DeviceCategory value) {
		this.mCategory = value;
	}

	public String getCPUAbi() {
		return this.mCPUAbi;
	}

	public void setCPUAbi(String value) {
		this.mCPUAbi = value;
	}

	public String getCPUAbi2() {
		return this.mCPUAbi2;
	}

	public void setCPUAbi2(String value) {
		this.mCPUAbi2 = value;
	}

	public String getEthernetIPAddress() {
		return this.mEthernetIPAddress;
	}

	public void setEthernetIPAddress(String value) {
		this.mEthernetIPAddress = value;
	}

	public String getEthernetMacAddress() {
		return this.mEthernetMacAddress;
	}

	public void setEthernetMacAddress(String value) {
		this.mEthernetMacAddress = value;
	}

	public Integer getExternalStorage() {
		return this.mExternalStorage;
	}

	public void setExternalStorage(Integer value) {
		this.mExternalStorage = value;
	}

	public String getFirmwareVersion() {
		return this.mFirmwareVersion;
	}

	public void setFirmwareVersion(String value) {
		this.mFirmwareVersion = value;
	}

	public String getIMEI() {
		return this.mIMEI;
	}

	public void setIMEI(String value) {
		this.mIMEI = value;
	}

	public String getLanguage() {
		return this.mLanguage;
	}

	public void setLanguage(String value) {
		this.mLanguage = value;
	}

	public String getManufacturer() {
		return this.mManufacturer;
	}

	public void setManufacturer(String value) {
		this.mManufacturer = value;
	}

	public String getModel() {
		return this.mModel;
	}

	public void setModel(String value) {
		this.mModel = value;
	}

	public String getOSArch() {
		return this.mOSArch;
	}

	public void setOSArch(String value) {
		this.mOSArch = value;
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

	public String getOSVersion() {
		return this.mOSVersion;
	}

	public void setOSVersion(String value) {
		this.mOSVersion = value;
	}

	public Integer getPhysicalRAM() {
		return this.mPhysicalRAM;
	}

	public void setPhysicalRAM(Integer value) {
		this.mPhysicalRAM = value;
	}

	public String getPlatform() {
		return this.mPlatform;
	}

	public void setPlatform(String value) {
		this.mPlatform = value;
	}

	public String getRegion() {
		return this.mRegion;
	}

	public void setRegion(String value) {
		this.mRegion = value;
	}

	public String getResolution() {
		return this.mResolution;
	}

	public void setResolution(String value) {
		this.mResolution = value;
	}

	public String getSdkVersion() {
		return this.mSdkVersion;
	}

	public void setSdkVersion(String value) {
		this.mSdkVersion = value;
	}

	public String getSerialNumber() {
		return this.mSerialNumber;
	}

	public void setSerialNumber(String value) {
		this.mSerialNumber = value;
	}

	public Integer getDisplayHeight() {
		return this.mDisplayHeight;
	}

	public void setDisplayHeight(Integer value) {
		this.mDisplayHeight = value;
	}

	public Integer getDisplayWidth() {
		return this.mDisplayWidth;
	}

	public void setDisplayWidth(Integer value) {
		this.mDisplayWidth = value;
	}

	public String getWlanIPAddress() {
		return this.mWlanIPAddress;
	}

	public void setWlanIPAddress(String value) {
		this.mWlanIPAddress = value;
	}

	public String getWLanMacAddress() {
		return this.mWLanMacAddress;
	}

	public void setWLanMacAddress(String value) {
		this.mWLanMacAddress = value;
	}
}
