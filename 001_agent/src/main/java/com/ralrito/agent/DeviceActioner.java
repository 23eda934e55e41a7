/*
 * Base for actioners that keep a concurrent map from lower-cased device id to device token.
 * Subclasses register and drop devices with addDevice and removeDevice, and run work on each
 * device with doDeviceAction. Keys are lower-cased on every add, remove and lookup, so ids that
 * differ only in case share one entry.
 */
package com.ralrito.agent;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

abstract class DeviceActioner extends Actioner
{
	private ConcurrentHashMap<String, String> mDevices = new ConcurrentHashMap<String, String>();
	protected ConcurrentHashMap<String, String> getDevices()
	{
		return mDevices;
	}

	protected DeviceActioner(String name, AgentCore agentCore)
	{
		super(name, agentCore);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Device Actioner
	// ///////////////////////////////////////////////////////////////////////////////

    public void addDevice(String deviceId, String deviceToken)
	{
		// An id that is already present, in any letter case, throws instead of replacing the
		// stored token.
		if (mDevices.containsKey(deviceId.toLowerCase()))
		{
			throw new IllegalStateException("Device with id of '" + deviceId + "' has already been added.");
		}
		mDevices.putIfAbsent(deviceId.toLowerCase(), deviceToken);
	}

	public void removeDevice(String deviceId)
	{
		if (!mDevices.containsKey(deviceId.toLowerCase()))
		{
			// Removing an unknown id is not an error: it is only logged, and the remove that
			// follows changes nothing.
			LoggerImpl.getLogger().logVerbose("Device with id of '" + deviceId + "' has not been added.");
		}
		mDevices.remove(deviceId.toLowerCase());
	}
	
	public interface DeviceAction
	{
		void run(String deviceId, String deviceToken);
	}
	
	protected void doDeviceAction(DeviceAction action)
	{
		if (!getDevices().isEmpty())
		{
			// The map's key enumeration is weakly consistent, so devices added or removed during
			// the loop may or may not be visited, without a ConcurrentModificationException.
			Enumeration<String> keys = getDevices().keys();
			while(keys.hasMoreElements())
			{
				String deviceId = keys.nextElement();
				String deviceToken = getDevices().get(deviceId);
				action.run(deviceId, deviceToken);
			}
		}
	}	

}
