/*
 * Base for named agent components that report progress and errors to listeners. Every sendMessage
 * overload ends in the one taking an Exception. That one wraps the device ID, this sender, the
 * text, the type and the exception in an ActionerMessageEventArgs and fires it to listeners added
 * with addOnActionerMessageListener. Subclasses reach the server through the AgentCore's
 * DeviceManager.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventHelper;
import com.ralrito.client.DeviceManager;

public class Actioner {

	private EventHelper<OnActionerMessageListener, ActionerMessageEventArgs> mListeners;

	public void addOnActionerMessageListener(OnActionerMessageListener listener) {
		mListeners.addListener(listener);
	}

	protected String mName;
	protected AgentCore mAgentCore;

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param agentCore
	 *            Never be null.
	 */
	protected Actioner(String name, AgentCore agentCore) {
		// agentCore is required because getDeviceManager dereferences it, while name may be null.
		if (agentCore == null) {
			throw new IllegalArgumentException("'agentCore' cannot be null.");
		}
		this.mListeners = new EventHelper<OnActionerMessageListener, ActionerMessageEventArgs>();
		this.mName = name;
		this.mAgentCore = agentCore;
	}

	public String getName() {
		return this.mName;
	}
	protected DeviceManager getDeviceManager() {
		return this.mAgentCore.getDeviceManager();
	}
	protected void sendMessage(String deviceId, MessageType type, Exception e, String msg) {
		mListeners.fireEvent(new ActionerMessageEventArgs(deviceId, this, msg, type, e));
	}
	protected void sendMessage(String deviceId, MessageType type, String msg) {
		sendMessage(deviceId, type, null, msg);
	}
	/**
	 * msg is a String.format pattern, so ("%d devices", 3) gives "3 devices"; a bad pattern throws
	 * before any listener is called.
	 */
	protected void sendMessage(String deviceId, MessageType type, String msg, Object... args) {
		sendMessage(deviceId, type, String.format(msg, args));
	}
	protected void sendMessage(String deviceId, MessageType type, Exception e, String msg, Object... args) {
		sendMessage(deviceId, type, e, String.format(msg, args));
	}
}
