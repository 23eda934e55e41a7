/*
 * Polls the server for this agent's Enabled property on each periodic run and turns differences
 * into management-state events. A value that differs from the local agent record fires Enabled or
 * Disabled, and a ResourceNotFoundException fires Deleted. The local record is left unchanged
 * here, so the same event repeats on each run until a listener updates it.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventHelper;
import com.ralrito.client.Agent;
import com.ralrito.client.AgentProperty;
import com.ralrito.client.ResourceNotFoundException;

public class AgentManagementStateMonitor extends PeridicalTaskActioner {
	private EventHelper<OnManagementStateChangedListener, ManagementStateChangedEventArgs> mListeners;

	public AgentManagementStateMonitor(AgentCore agentCore, int interval) {
		super("Agent state monitor", agentCore, interval);
		this.mListeners = new EventHelper<OnManagementStateChangedListener, ManagementStateChangedEventArgs>();
	}
	public void addAgentManagementStateChangedListener(OnManagementStateChangedListener listener) {
		this.mListeners.addListener(listener);
	}
	@Override
	protected synchronized void DoAction() {
		try {
			Agent agent;

			sendMessage(null, MessageType.Debug, "Querying agent management state from server...");
			agent = getDeviceManager().getAgentProperty(AgentProperty.Enabled, mAgentCore.getAgentInfo().getId(),
					mAgentCore.getAgentInfo().getSubscriptionId());

			// A null result is reported as an error and the run ends without an event.
			if (agent == null) {
				sendMessage(null, MessageType.Error, null, "Failed to get agent management state from server. getAgentProperty returns null.");
				return;
			}

			boolean enabled = agent.isEnabled();
			// Only a difference from the local flag fires an event; equal values just produce a
			// debug message.
			if (enabled != this.mAgentCore.getAgentInfo().isEnabled()) {
				mListeners.fireEvent(new ManagementStateChangedEventArgs(null,
						(enabled ? ManagementState.Enabled : ManagementState.Disabled)));
			} else {
				sendMessage(null, MessageType.Debug, "No change in agent management state.");
			}
		} catch (ResourceNotFoundException ex) {
			this.mListeners.fireEvent(new ManagementStateChangedEventArgs(null, ManagementState.Deleted));
		} catch (Exception e) {
			sendMessage(null, MessageType.Error, e, "Failed to get agent management state from server.");
		}
	}
}
