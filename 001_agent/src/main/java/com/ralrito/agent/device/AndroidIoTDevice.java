/*
 * Android device subtype that passes its ddmlib device, hardware id resolver and tools directory
 * unchanged to PCHostedAndroidDevice and adds no behaviour.
 */
package com.ralrito.agent.device;

import com.android.ddmlib.IDevice;
import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;

public class AndroidIoTDevice extends PCHostedAndroidDevice
{
    public AndroidIoTDevice(IDevice device, 
            ISmartDeviceHardwareIdResolver hardwareIdResolver, 
            String androidToolsDir)
    {
        super(device, hardwareIdResolver, androidToolsDir);
    }
}
