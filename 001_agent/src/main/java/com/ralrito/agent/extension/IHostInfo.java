/*
 * Operating system family and machine name of the host.
 */
package com.ralrito.agent.extension;

public interface IHostInfo {
	HostOSFamily getOSFamily();
	String getMachineName();
}
