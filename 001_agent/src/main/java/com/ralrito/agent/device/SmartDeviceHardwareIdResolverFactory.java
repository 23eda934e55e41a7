/*
 * Maps a DeviceHardwareIdResolverType to a new resolver, so configuration decides which device
 * property serves as the hardware id.
 */
package com.ralrito.agent.device;

import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;
import com.ralrito.client.DeviceHardwareIdResolverType;

public class SmartDeviceHardwareIdResolverFactory {

	/**
	 * Builds a fresh resolver on each call. A null type, or a type that matches no branch, falls
	 * through and returns null, so callers must check the result before using it.
	 */
	public static ISmartDeviceHardwareIdResolver create(DeviceHardwareIdResolverType resolverType){
		if (resolverType == DeviceHardwareIdResolverType.AsBluetoothMacAddress){
			return new SmartDeviceBluetoothMacAddressHardwareIdResolver();
		}
		else if (resolverType == DeviceHardwareIdResolverType.AsEthernetMacAddress){
			return new SmartDeviceEthernetMacAddressHardwareIdResolver();
		}
		else if (resolverType == DeviceHardwareIdResolverType.AsImei){
			return new SmartDeviceImeiHardwareIdResolver();
		}
		else if (resolverType == DeviceHardwareIdResolverType.AsSerialNumber){
			return new SmartDeviceSerialNumberHardwareIdResolver();
		}
		else if (resolverType == DeviceHardwareIdResolverType.AsWLanMacAddress){
			return new SmartDeviceWLanMacAddressHardwareIdResolver();
		}
		else if (resolverType == DeviceHardwareIdResolverType.Custom){
			return new SmartDeviceCustomHardwareIdResolver();
		}
		return null;
	}
}
