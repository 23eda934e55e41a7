/*
 * Adds the hooks the agent needs on top of the inherited device-manager services: host hardware
 * details, a check of which device platform types are supported, and factories for device
 * managers, a package cache manager and task executors chosen by task type id.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.IDeviceManagerPlatformServices;
import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.common.IPackageCacheManager;
import com.ralrito.agent.extension.IDeviceManager;
import com.ralrito.agent.extension.IDeviceTaskExecutor;
import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;
import com.ralrito.client.DevicePlatformType;

public interface IAgentPlatformServices extends IDeviceManagerPlatformServices
{
  HardwareInfo getHardwareInfo();

  boolean isDevicePlatformSupported(DevicePlatformType platformType);

  IDeviceManager createDeviceManager(DevicePlatformType platformType,
                                     ISmartDeviceHardwareIdResolver hardwareIdResolver);

  IPackageCacheManager createPackageCacheManager();

  IDeviceTaskExecutor createTaskExecutor(String taskTypeId, IDeviceTaskExecutorPlatformServices deviceTaskExecutorPlatformServices);
}
