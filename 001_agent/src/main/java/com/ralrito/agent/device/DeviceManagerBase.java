/*
 * Holds the platform services and hardware id resolver that concrete device managers share; those
 * managers implement init and getDevices. isInitialized reports a flag that a subclass sets once
 * its init succeeds.
 */
package com.ralrito.agent.device;

import com.ralrito.agent.common.IDeviceManagerPlatformServices;
import com.ralrito.agent.extension.IDeviceManager;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;

import java.util.ArrayList;
import java.util.Collection;

public abstract class DeviceManagerBase implements IDeviceManager
{
    protected DeviceManagerBase(IDeviceManagerPlatformServices platformServices, ISmartDeviceHardwareIdResolver hardwareIdResolver)
    {
        mHardwareIdResolver = hardwareIdResolver;
        mPlatformServices = platformServices;
    }
    
    protected ISmartDeviceHardwareIdResolver mHardwareIdResolver;
    protected IDeviceManagerPlatformServices mPlatformServices;
    /**
     * A list that subclasses may fill, although PCHostedAndroidDeviceManager builds a new list in
     * getDevices instead.
     */
    protected ArrayList<ISmartDevice> mDevices = new ArrayList<ISmartDevice>();
    
    protected boolean mInitialized = false;

    public abstract void init();
    
    public boolean isInitialized()
    {
        return mInitialized;
    }
    
    public abstract Collection<ISmartDevice> getDevices();
}
