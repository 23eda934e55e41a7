/*
 * Base for host platform services: it holds the application and working directories given at
 * construction. It leaves OS family, machine name, hardware info, and the factories for package
 * caches, device managers and task executors to subclasses.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.common.IPackageCacheManager;
import com.ralrito.agent.extension.HostOSFamily;
import com.ralrito.agent.extension.IDeviceManager;
import com.ralrito.agent.extension.IDeviceTaskExecutor;
import com.ralrito.agent.extension.IHostInfo;
import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;
import com.ralrito.client.DevicePlatformType;

public abstract class PlatformServicesBase implements IAgentPlatformServices {
    private final String mApplicationDirectory;
    private final String mApplicationDataDirectory;

    public PlatformServicesBase(String applicationDirectory, String applicationDataDirectory) {
        mApplicationDirectory = applicationDirectory;
        mApplicationDataDirectory = applicationDataDirectory;
    }

    @Override
    public String getApplicationDir(){
        return mApplicationDirectory;
    }

    /**
     * Returns the data directory passed as the second constructor argument, not the application
     * directory.
     */
    @Override
    public String getApplicationWorkingDir(){
        return mApplicationDataDirectory;
    }

    protected abstract HostOSFamily getHostOSFamily();
    protected abstract String getHostMachineName();

    /**
     * Built on the first call from getHostOSFamily and getHostMachineName and then reused, so
     * later changes in those values are not seen.
     */
    private HostInfo mHostInfo = null;
    public IHostInfo getHostInfo() {
        if (mHostInfo == null)
        {
            mHostInfo = new HostInfo();
            mHostInfo.setOSFamily(getHostOSFamily());
            mHostInfo.setMachineName(getHostMachineName());
        }

        return mHostInfo;
    }


    public abstract IPackageCacheManager createPackageCacheManager();

    public abstract HardwareInfo getHardwareInfo();

    public abstract boolean isDevicePlatformSupported(DevicePlatformType platform);

    public abstract IDeviceManager createDeviceManager(
            DevicePlatformType platform,
            ISmartDeviceHardwareIdResolver hardwareIdResolver
    );

    public abstract IDeviceTaskExecutor createTaskExecutor(
            String taskTypeId,
            IDeviceTaskExecutorPlatformServices platformServices
    );
}
