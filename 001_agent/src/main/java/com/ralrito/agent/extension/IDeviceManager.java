/*
 * Source of devices that has its own name, an initialisation check and troubleshooting text.
 */
package com.ralrito.agent.extension;

import java.util.Collection;

public interface IDeviceManager {
	
	void init();
	
	boolean isInitialized();
	
	String getName();
	
	String getTroubleShootingMessage();
	
	Collection<ISmartDevice> getDevices();
}
