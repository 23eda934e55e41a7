package com.ralrito.agent;

/**
 * Connection states a tracked device moves between; Unknown marks one not yet seen.
 */
public enum DeviceConnectionState
{
	Ready,
	Booting,
	Disconnected,
	Error,
	Unknown
}
