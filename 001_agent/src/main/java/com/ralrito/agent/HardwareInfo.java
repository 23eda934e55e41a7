/*
 * Mutable holder for a machine's name, IP address, and Ethernet and wireless MAC address strings.
 * Each field starts null and is read and written through its getter and setter pair, with no
 * validation or formatting.
 */
package com.ralrito.agent;

class HardwareInfo {
	public HardwareInfo() {
	}

	public String getEthernetMacAddress() {
		return mEthernetMacAddress;
	}

	public void setEthernetMacAddress(String ethernetMacAddress) {
		this.mEthernetMacAddress = ethernetMacAddress;
	}

	public String getWLanMacAddress() {
		return mWLanMacAddress;
	}

	public void setWLanMacAddress(String wLanMacAddress) {
		this.mWLanMacAddress = wLanMacAddress;
	}

	public String getMachineName() {
		return mMachineName;
	}

	public void setMachineName(String machineName) {
		this.mMachineName = machineName;
	}

	public String getIPAddress() {
		return mIPAddress;
	}

	public void setIPAddress(String iPAddress) {
		this.mIPAddress = iPAddress;
	}

	private String mMachineName;
	private String mIPAddress;
	private String mEthernetMacAddress;
	private String mWLanMacAddress;
}
