/*
 * Carries one actioner message: the device hardware ID, the sending Actioner, the text, its
 * MessageType and an optional exception, all set at construction and only read afterwards.
 */
package com.ralrito.agent;

import com.ralrito.agent.common.EventArgs;

public class ActionerMessageEventArgs extends EventArgs {
	private Actioner mSender;
	private String mDeviceHardwareId;
	private String mMessage;
	private MessageType mType;
	private Exception mException;
	public ActionerMessageEventArgs(String deviceHardwareId, Actioner sender, String message, MessageType type) {
		this.mDeviceHardwareId = deviceHardwareId;
		this.mSender = sender;
		this.mMessage = message;
		this.mType = type;
	}
	/**
	 * Actioner.sendMessage always builds events through this constructor and passes null when
	 * there is no exception, so getException may return null.
	 */
	public ActionerMessageEventArgs(String deviceHardwareId, Actioner sender, String message, MessageType type, Exception e) {
		this(deviceHardwareId, sender, message, type);
		this.mException = e;
	}
	public Actioner getSender() {
		return this.mSender;
	}
	public String getDeviceId() {
		return this.mDeviceHardwareId;
	}
	public String getMessage() {
		return this.mMessage;
	}
	public Exception getException() {
		return this.mException;
	}
	public MessageType getType() {
		return this.mType;
	}
}
