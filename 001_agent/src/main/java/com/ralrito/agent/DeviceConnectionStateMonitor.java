/*
 * Turns the device lists of the managers chosen at construction into connection-state events, one
 * refreshDevices pass per DoAction call. Each pass collects the Ready devices that have a
 * non-empty id, keyed by lower-cased id. It then updates the devices it already tracks or adds new
 * ones, firing an event whenever a state changes. A device missing from one pass is only noted; it
 * is reported Disconnected and dropped only if it is missing again on the next pass. Listeners can
 * keep a device from being added or removed by preventing the event's default. start tries to
 * initialize every manager before the periodic task begins.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventHelper;
import com.ralrito.agent.common.TargetDevice;
import com.ralrito.agent.device.SmartDeviceHardwareIdResolverFactory;
import com.ralrito.agent.extension.IDeviceManager;
import com.ralrito.agent.extension.ISmartDevice;
import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;
import com.ralrito.client.DeviceHardwareIdResolverType;
import com.ralrito.client.DevicePlatformType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DeviceConnectionStateMonitor extends PeridicalTaskActioner
{
	/**
	 * Tracked devices keyed by lower-cased id; a device is stored only if its add event was not
	 * prevented.
	 */
	private HashMap<String, TargetDevice> mDevices = new HashMap<String, TargetDevice>();
	/**
	 * Ids that were missing in the previous pass, so that a device must be missed twice in a row
	 * before a disconnect is reported.
	 */
	private ArrayList<String> mDisconnectedDevicesLastRefresh = new ArrayList<String>();
	private EventHelper<OnDeviceConnectionStateChangedListener, DeviceConnectionStateChangedEventArgs> mListeners;
	/**
	 * Filled once in the constructor. start initializes these managers, and refreshDevices polls
	 * only those that report themselves initialized.
	 */
	private ArrayList<IDeviceManager> mDeviceManagers = new ArrayList<IDeviceManager>();
	
	public DeviceConnectionStateMonitor(AgentCore agentCore,
			List<DevicePlatformType> interestedDeviceTypes,
			DeviceHardwareIdResolverType hardwareIdResolverType,
			int interval)
	{
		super("Device connection state monitor", agentCore, interval);
		
		if (interval <= 0)
		{
			throw new IllegalArgumentException("'interval' should be greater than 0.");
		}
		
		mListeners = new EventHelper<OnDeviceConnectionStateChangedListener, DeviceConnectionStateChangedEventArgs>();
		
		// One resolver is shared by every device manager built below.
		ISmartDeviceHardwareIdResolver hardwareIdResolver = SmartDeviceHardwareIdResolverFactory.create(hardwareIdResolverType);
		
		for (DevicePlatformType type : interestedDeviceTypes)
		{
			if (type != DevicePlatformType.All)
			{
				// Check for whether the device type is supported in the agent platform type.
				if (this.mAgentCore.getPlatformServices().isDevicePlatformSupported(type))
				{
					this.mDeviceManagers.add(this.mAgentCore.getPlatformServices().createDeviceManager(type, hardwareIdResolver));
				}
			}
			else
			{
				for(DevicePlatformType t : DevicePlatformType.values())
				{
					// Check for whether the device type is supported in the agent platform type.
					if (this.mAgentCore.getPlatformServices().isDevicePlatformSupported(t))
					{
						this.mDeviceManagers.add(this.mAgentCore.getPlatformServices().createDeviceManager(t, hardwareIdResolver));
					}						
				}
				// All already covers every platform, so entries after it are skipped, although
				// entries before it have already added their managers.
				break;
			}
		}		
	}
	
	@Override
	protected synchronized void DoAction()
	{
		refreshDevices();
	}
	
	@Override
    public void start()
	{
		for (IDeviceManager deviceMgr : mDeviceManagers)
		{
			// A manager that fails to initialize is reported as an error but stays in the list;
			// refreshDevices skips it while isInitialized is false.
			try
			{
				deviceMgr.init();
			}
			catch(RuntimeException e)
			{
				this.sendMessage(
					null, 
					MessageType.Error, 
					"Unable to initialize %s. %s",
					deviceMgr.getName(),
					deviceMgr.getTroubleShootingMessage());
			}
		}
		
		// The periodic task starts only after every manager has had its init attempt.
		super.start();
	}
	
	public void addDeviceStateChangedListener(OnDeviceConnectionStateChangedListener listener)
	{
		this.mListeners.addListener(listener);
	}

	private void addDevice(ISmartDevice device)
	{
		TargetDevice targetDevice = new TargetDevice(device);
		DeviceConnectionStateChangedEventArgs eventArgs = new DeviceConnectionStateChangedEventArgs(targetDevice, DeviceConnectionState.Unknown, DeviceConnectionState.Ready);
		this.mListeners.fireEvent(eventArgs);
		// A listener that prevents the default leaves the device untracked, so the next pass
		// offers it again as new.
		if (!eventArgs.isDefaultPrevented())
		{
		  this.mDevices.put(device.getId().toLowerCase(), targetDevice);
		}
	}

	private void refreshDevices()
	{
		Collection<ISmartDevice> devices;
		HashMap<String, ISmartDevice> connectedDevices= new HashMap<String, ISmartDevice>();
		if (this.mDeviceManagers.size() > 0)
		{
			for(IDeviceManager deviceMgr : this.mDeviceManagers)
			{
				if (deviceMgr.isInitialized())
				{
					devices = deviceMgr.getDevices();
					if (devices != null && !devices.isEmpty())
					{
						for(ISmartDevice device : devices)
						{
							// Do NOT add device without id into the result.
							if (device.getId() != null && !device.getId().isEmpty())
							{
								// Only Ready devices count as connected; a device in any other
								// state is treated as absent in this pass.
								if  (device.getConnectionState() == DeviceConnectionState.Ready)
								{
									String deviceId = device.getId().toLowerCase();
									// If two managers report the same id, the later one replaces
									// the earlier one in this map.
									connectedDevices.put(deviceId, device);

									// A device seen Ready again cancels the disconnect that was
									// pending from the last pass.
									if (this.mDisconnectedDevicesLastRefresh.contains(deviceId))
									{
										this.mDisconnectedDevicesLastRefresh.remove(deviceId);
									}
								}
							}
						}
					}
				}
			}
		}
		
		for(ISmartDevice device : connectedDevices.values())
		{
			String deviceId = device.getId().toLowerCase();
			// Check whether the device exists in the internal list
			if (this.mDevices.containsKey(deviceId))
			{
				TargetDevice targetDevice = this.mDevices.get(deviceId);
				DeviceConnectionState currentState = targetDevice.getConnectionState();
				// The state is read before and after the fresh device object is swapped in, so an
				// event fires only when the state TargetDevice reports has changed.
				targetDevice.setDevice(device);
				DeviceConnectionState newState = targetDevice.getConnectionState();

				if (currentState != newState)
				{
					mListeners.fireEvent(new DeviceConnectionStateChangedEventArgs(targetDevice, currentState, newState));
				}
			}
			else
			{
				// The device is a new one.
				addDevice(device);
			}
		}

		// 	Get the list of device that internally still connected but did not exist at this refresh.
		List<String> disconnectedDevice = new ArrayList<String>();
		for(TargetDevice device : this.mDevices.values())
		{
			// Tracked devices are matched against this pass by their lower-cased hardware id.
			String deviceId = device.getHardwareId().toLowerCase();
			if (!connectedDevices.containsKey(deviceId))
			{
				disconnectedDevice.add(deviceId);
			}
		}

		// Check whether the disconnected device exists in the last refresh.
		for(String deviceId : disconnectedDevice)
		{
				// Example: a device absent at pass N is only recorded here. If it is still absent
				// at pass N+1, it is taken off the pending list and a Disconnected event fires. If
				// it is back and Ready at N+1, the Ready check above clears it first.
				if (!this.mDisconnectedDevicesLastRefresh.contains(deviceId))
				{
					// If the device was not disconnected in the last refresh, it might be a temporary disconnect.
					this.mDisconnectedDevicesLastRefresh.add(deviceId);
					continue;
				}
				
				// Remove the device from the list of device that disconnected in the last refresh.
				this.mDisconnectedDevicesLastRefresh.remove(deviceId);
	
				TargetDevice device = this.mDevices.get(deviceId);
	
				DeviceConnectionStateChangedEventArgs eventArgs = 
					new DeviceConnectionStateChangedEventArgs(device, device.getConnectionState(), DeviceConnectionState.Disconnected);
				this.mListeners.fireEvent(eventArgs);
	
				// If the default is prevented, the device stays tracked, and because its pending
				// entry was already removed, it takes two more missed passes to fire Disconnected
				// again.
				if (!eventArgs.isDefaultPrevented())
				{
					// Remove the device as the disconnect is not prevented or handled.
					this.mDevices.remove(deviceId);
				}
		}
	}

	@Override
	protected void stopInternal()
	{
		super.stopInternal();
		// Tracked devices are forgotten on stop, so after a restart every connected device is
		// reported as new; the pending-disconnect list is not cleared.
		this.mDevices.clear();
	}
}
