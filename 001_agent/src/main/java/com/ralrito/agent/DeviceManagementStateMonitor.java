/*
 * For each connected device, asks the server whether it is enabled and fires a management-state
 * event when the answer differs from the locally held DeviceInfo. A ResourceNotFoundException from
 * the server is reported as Deleted, while other failures are logged for that device and the loop
 * goes on to the next one.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventHelper;
import com.ralrito.agent.common.TargetDevice;
import com.ralrito.client.Device;
import com.ralrito.client.DeviceInfo;
import com.ralrito.client.DeviceProperty;
import com.ralrito.client.ResourceNotFoundException;

import java.util.Iterator;

public class DeviceManagementStateMonitor extends PeridicalTaskActioner
{
	private EventHelper<OnManagementStateChangedListener, ManagementStateChangedEventArgs> mListeners =
	  new EventHelper<OnManagementStateChangedListener, ManagementStateChangedEventArgs>();

    public DeviceManagementStateMonitor(AgentCore agentCore, int interval)
	{
		super("Device state monitor", agentCore, interval);
	}
	
	public void addDeviceManagementStateChangedListener(OnManagementStateChangedListener listener)
    {
		mListeners.addListener(listener);
	}
	
	@Override
	protected synchronized void DoAction()
	{
		// Iterates the core's connected devices, with one server query for each device.
		for(Iterator<TargetDevice> it = this.mAgentCore.getConnectedDevices(); it.hasNext();)
		{
			TargetDevice targetDevice = it.next();
			String deviceId = targetDevice.getId();
			
			try
			{
				sendMessage(targetDevice.getHardwareId(), MessageType.Debug, "Querying device management state from server...");
				
				Device device = getDeviceManager().getDeviceProperty(DeviceProperty.Enabled, deviceId, this.mAgentCore.getAgentInfo().getSubscriptionId());
				if (device != null)
				{
					boolean enabled = device.isEnabled();
					DeviceInfo info = this.mAgentCore.getDevice(deviceId);
					// Example: if the server says enabled and the local info says disabled, an
					// Enabled event fires; if the values are equal, only a debug message is sent.
					if (enabled != info.isEnabled())
					{
						mListeners.fireEvent(new ManagementStateChangedEventArgs(
								deviceId, 
								enabled ? ManagementState.Enabled : ManagementState.Disabled));
					}	
					else
					{
						sendMessage(targetDevice.getHardwareId(), MessageType.Debug, "No change in device management state.");
					}
				}
				else
				{
					sendMessage(null, MessageType.Error, null, "Failed to get device management state from server. getAgentProperty returns null.");
					// A null reply ends the whole pass, so the remaining devices wait for the next
					// call.
					break;
				}
			}
			catch(ResourceNotFoundException e)
			{
				// ResourceNotFoundException is caught before the general Exception handler, so a
				// device the server no longer has becomes Deleted instead of an error log.
				mListeners.fireEvent(new ManagementStateChangedEventArgs(
						deviceId, 
						ManagementState.Deleted));				
			}
			catch(Exception e)
			{
				sendMessage(targetDevice.getHardwareId(), MessageType.Error, e, "Failed to get device management state from server.");				
			}
		}
	}
}
