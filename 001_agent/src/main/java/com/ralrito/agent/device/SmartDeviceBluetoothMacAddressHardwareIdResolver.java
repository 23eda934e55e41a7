package com.ralrito.agent.device;

import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;

/**
 * Resolves a device's id to its Bluetooth MAC address, so a null Bluetooth address gives a null
 * id.
 */
public class SmartDeviceBluetoothMacAddressHardwareIdResolver implements ISmartDeviceHardwareIdResolver
{
    @Override
    public String getHardwareId(SmartDevice device)
    {
        return device.getBluetoothMacAddress();
    }
}
