/*
 * Gives task execution an Executor and a factory for package cache managers.
 */
package com.ralrito.agent.common;

import java.util.concurrent.Executor;

public interface IDeviceTaskExecutorPlatformServices 
{
    Executor getExecutor();
    IPackageCacheManager createPackageCacheManager();
}
