/*
 * Gives a device manager the application and working directories and details about the host.
 */
package com.ralrito.agent.common;

import com.ralrito.agent.extension.IHostInfo;

public interface IDeviceManagerPlatformServices 
{
    String getApplicationDir();
    String getApplicationWorkingDir();
    
    IHostInfo getHostInfo();    
}
