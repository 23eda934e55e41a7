/*
 * Periodically asks the server for the next task of each enabled device the agent core lists, and
 * raises a task-received event for each task returned. DoAction is the periodic hook and is
 * synchronized, so overlapping calls run one at a time. A missing task or any failure is logged
 * for that device, and the loop moves on to the next device.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventHelper;
import com.ralrito.client.DeviceInfo;
import com.ralrito.client.DeviceTask;
import com.ralrito.client.ResourceNotFoundException;

import java.util.Iterator;

public class DeviceTaskPoller extends PeridicalTaskActioner {
	
	private EventHelper<OnTaskReceivedListener, TaskReceivedEventArgs> mTaskReceivedListeners = new EventHelper<OnTaskReceivedListener, TaskReceivedEventArgs>();

	protected DeviceTaskPoller(AgentCore agentCore, int interval) {
		super("Device task poller", agentCore, interval);
	}

	@Override
	protected synchronized void DoAction() {
		pollDeviceTask();
	}
	
	protected void pollDeviceTask() {

		Iterator<DeviceInfo> it = mAgentCore.getDevices();
		while (it.hasNext()) {
			DeviceInfo device = it.next();

			// Disabled devices are not polled at all.
			if (device.isEnabled() == false)
				continue;

			String deviceId = device.getId();
			
			try {

				sendMessage(device.getHardwareId(), MessageType.Debug, "Polling task from server...");
				
				// The server is queried by device id, while messages are tagged with the hardware
				// id.
				DeviceTask task = this.getDeviceManager().getDeviceTask(
						deviceId, 
						mAgentCore.getAgentInfo().getId(),
						mAgentCore.getAgentInfo().getSubscriptionId());

				// A null task only trips an assertion; no event fires.
				if (task == null) {
					assert (false);
				} else {
					mTaskReceivedListeners.fireEvent(new TaskReceivedEventArgs(deviceId, 
							task));
				}

			} catch (ResourceNotFoundException ex) {

				/* No task found */
				sendMessage(device.getHardwareId(), MessageType.Debug, "No task found.");

			} catch (Exception ex) {

				sendMessage(device.getHardwareId(), MessageType.Error, ex,
						"Failed to poll device task.");
			}
		}
	}
	
	public void addOnTaskRecevicedListener(OnTaskReceivedListener listener){
		this.mTaskReceivedListeners.addListener(listener);
	}

}
