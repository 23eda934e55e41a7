/*
 * Everything an extension can read from or do to one device. It exposes identity and custom ids,
 * hardware, network and operating system details, and connection state. It also offers actions
 * such as reboot, screenshots, file transfer, screen unlock and wifi or bluetooth control.
 */
package com.ralrito.agent.extension;

import com.ralrito.agent.DeviceConnectionState;
import com.ralrito.client.DeviceCategory;
import com.ralrito.client.OSFamily;

import java.io.IOException;
import java.util.Date;

public interface ISmartDevice {
	String getId();

	String getCustomHardwareId();
	
	String getName();

	String getCustomHardwareName();
	
	String getHardwarePlatform();

	boolean isVirtual();

	DeviceCategory getCategory();

	String getManufacturer();

	String getModel();

	String getBrand();

	String getSerialNumber();
	
	String getImei();

	String getCPUAbi();

	String getCPUAbi2();
	
	String getResolution();

	/**
	 * Size figures are boxed Integers, so any of them may be null and callers must check before
	 * unboxing.
	 */
	Integer getDisplayHeight();

	Integer getDisplayWidth();

	Integer getPhysicalRAM();

	Integer getBuiltInStorage();

	Integer getExternalStorage();

	String getWLanIPAddress();

	String getEthernetIPAddress();

	String getWLanMacAddress();

	String getEthernetMacAddress();

	String getBluetoothMacAddress();

	String getOSName();

	String getOSArch();

	OSFamily getOSFamily();

	String getOSVersion();

	String getRegion();

	String getLanguage();

	String getFirmwareVersion();

	String getSdkVersion();

	DeviceConnectionState getConnectionState();

	Date getCurrentTime();

	void rebootToBootloader() throws DeviceActionException;

	void rebootDevice() throws DeviceActionException;

	/**
	 * Declares IOException beside DeviceActionException, so callers must handle both kinds of
	 * failure.
	 */
	void captureScreenshot(String fileName, String outputDir) throws DeviceActionException, IOException;

	boolean waitForDevice(int timeoutSec);

	void copyFileToDevice(String source, String target) throws DeviceActionException;

	void copyFileFromDevice(String source, String target) throws DeviceActionException;

	void deleteFileFromDevice(String target) throws DeviceActionException;

	/**
	 * Listing files reports failure through IOException rather than DeviceActionException.
	 */
	String[] getAllFiles(String folder) throws IOException;

	void unlockScreen() throws DeviceActionException;
	
	/**
	 * Each action with an ITestExecutionToken overload also has a variant without one. The token
	 * can come from IExecutionContext.getExecutionToken.
	 */
	void unlockScreen(ITestExecutionToken token) throws DeviceActionException;
	
	void toggleWifiNetwork(boolean enabled) throws DeviceActionException;

	void toggleWifiNetwork(boolean enabled, ITestExecutionToken token) throws DeviceActionException;

	void connectToWifiNetwork(String securityMode, String networkSSID, String password) throws DeviceActionException;

	void connectToWifiNetwork(String securityMode, String networkSSID, String password, ITestExecutionToken token) throws DeviceActionException;

	void toggleBluetoothNetwork(boolean enable) throws DeviceActionException;

	void toggleBluetoothNetwork(boolean enable, ITestExecutionToken token) throws DeviceActionException;
}
