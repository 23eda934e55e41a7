/*
 * Checked exception for a failed device operation, such as a reboot, file copy or screen unlock
 * declared on ISmartDevice. Its constructors only forward their arguments to Exception.
 */
package com.ralrito.agent.extension;

public class DeviceActionException extends Exception {

	public DeviceActionException() {
		super();
	}

	public DeviceActionException(String message) {
		super(message);
	}

	public DeviceActionException(Throwable cause) {
		super(cause);
	}

	public DeviceActionException(String message, Throwable cause) {
		super(message, cause);
	}

	public DeviceActionException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	private static final long serialVersionUID = 7854375824544680563L;

}
