package com.ralrito.agent;

import com.ralrito.client.OSFamily;

/**
 * The host operating system as the JVM reports it (os.name, os.arch, os.version). The family is
 * Windows or Linux, and null for any other system.
 */
public class OperatingSystemInfo {
	private static final OperatingSystemInfo sCurrent = new OperatingSystemInfo();

	public static OperatingSystemInfo getCurrent() {
		return sCurrent;
	}

	private final String mName = System.getProperty("os.name");
	private final String mArch = System.getProperty("os.arch");
	private final String mVersion = System.getProperty("os.version");

	private OperatingSystemInfo() {
	}

	public OSFamily getFamily() {
		String name = mName == null ? "" : mName.toLowerCase();
		if (name.startsWith("windows")) {
			return OSFamily.Windows;
		}
		if (name.startsWith("linux")) {
			return OSFamily.Linux;
		}
		return null;
	}

	public String getName() {
		return mName;
	}

	public String getArch() {
		return mArch;
	}

	public String getVersion() {
		return mVersion;
	}
}
