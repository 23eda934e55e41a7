/*
 * Windows flavour of the PC platform services: it reports the Windows OS family and builds task
 * executors through a Windows-specific factory. It gathers machine name, IP and MAC addresses for
 * hardware info, and passes device support checks and device manager creation to
 * PCPlatformServices.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.extension.HostOSFamily;
import com.ralrito.agent.extension.IDeviceManager;
import com.ralrito.agent.extension.IDeviceTaskExecutor;
import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;
import com.ralrito.agent.task.WindowsPCHostedDeviceTaskExecutorFactory;
import com.ralrito.client.DevicePlatformType;

import java.net.InetAddress;
import java.net.UnknownHostException;

class WindowsPCPlatformServices extends PCPlatformServices {
    public WindowsPCPlatformServices(String applicationDirectory, String applicationDataDirectory) {
        super(applicationDirectory, applicationDataDirectory);
    }

    @Override
    public boolean isDevicePlatformSupported(DevicePlatformType type) {
        return super.isDevicePlatformSupported(type);
    }

    @Override
    public IDeviceManager createDeviceManager(DevicePlatformType type, ISmartDeviceHardwareIdResolver hardwareIdResolver) {
        return super.createDeviceManager(type, hardwareIdResolver);
    }

    @Override
    public IDeviceTaskExecutor createTaskExecutor(String taskTypeId, IDeviceTaskExecutorPlatformServices platformServices) {
        // A new factory is made on each call.
        return new WindowsPCHostedDeviceTaskExecutorFactory().createTaskExecutor(taskTypeId, platformServices);
    }

    /**
     * Returns the address the local host name resolves to, or null after printing the stack trace
     * when it cannot be resolved.
     */
    public String getIPAddress(){
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return null;
    }

    public HardwareInfo getHardwareInfo(){
        HardwareInfo info = new HardwareInfo();

        info.setMachineName(getHostMachineName());
        info.setIPAddress(getIPAddress());

        // Looks up an adapter named ethernet first, then eth0 through eth19, keeping the first
        // non-null address; if none matches, the MAC is set to null.
        String ethernetMac = getMacAddress("ethernet");
        if(ethernetMac == null){
            for (int i = 0; i < 20; ++i) {
                ethernetMac = getMacAddress("eth" + i);
                if(ethernetMac != null) break;
            }
        }

        info.setEthernetMacAddress(ethernetMac);

        // Same search for wireless: wlan, then wlan0 through wlan19.
        String wlanMac = getMacAddress("wlan");
        if(wlanMac == null){
            for (int i = 0; i < 20; ++i) {
                wlanMac = getMacAddress("wlan" + i);
                if(wlanMac != null) break;
            }
        }

        info.setWLanMacAddress(wlanMac);
        return info;
    }

    @Override
    public HostOSFamily getHostOSFamily() {
        return  HostOSFamily.Windows;
    }
}
