/*
 * Reads the installed agent version from version.json in the installation folder and the latest
 * one from latest.json under the server URL. It installs a version by unpacking its zip into a
 * folder named after the version, then rewrites version.json to point there. getCurrentVersion
 * lets an IOException through, while getLatestVersion and installVersion print the failure and
 * return null or false.
 */
package com.ralrito.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps the installed agent version in version.json inside the installation directory, and reads
 * the latest one from latest.json at the server address (any URL, http: or file:). The download
 * URI in it may be absolute or relative to latest.json.
 */
class AgentVersionManager {

	static final String CURRENT_VERSION_FILE = "version.json";
	static final String LATEST_VERSION_FILE = "latest.json";

	private final File mInstallationDir;
	private final String mServerAddress;

	public AgentVersionManager(String installationDir, String serverAddress) {
		mInstallationDir = new File(installationDir);
		mServerAddress = serverAddress;
	}

	public AgentVersion getCurrentVersion() throws IOException {
		try (InputStream in = new FileInputStream(new File(mInstallationDir, CURRENT_VERSION_FILE))) {
			return ObjectMapperHelper.parseJson(in, AgentVersion.class);
		}
	}

	public AgentVersion getLatestVersion() {
		try (InputStream in = getLatestVersionUrl().openStream()) {
			return ObjectMapperHelper.parseJson(in, AgentVersion.class);
		} catch (Exception e) {
			System.out.println(String.format("Failed to read the latest version. %s: %s", e.getClass().getName(), e.getMessage()));
			return null;
		}
	}

	public boolean installVersion(AgentVersion version) {
		File dir = new File(mInstallationDir, version.getVersion());
		// The download URI is resolved against the URL of latest.json: with file:/srv/latest.json,
		// "agent-1.1.0.zip" gives file:/srv/agent-1.1.0.zip, and an absolute URI is used as it is.
		try (ZipInputStream zip = new ZipInputStream(new URL(getLatestVersionUrl(), version.getDownloadUri()).openStream())) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are created for each file because a zip need not contain entries
				// for its folders.
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					zip.transferTo(out);
				}
			}
			// version.json is written only after every entry is unpacked, so a failed download
			// leaves the old version recorded.
			version.setLocalDirectory(dir.getAbsolutePath());
			ObjectMapperHelper.getObjectMapper().writerWithDefaultPrettyPrinter()
					.writeValue(new File(mInstallationDir, CURRENT_VERSION_FILE), version);
			return true;
		} catch (Exception e) {
			System.out.println(String.format("Failed to install version %s. %s: %s", version.getVersion(), e.getClass().getName(), e.getMessage()));
			return false;
		}
	}

	private URL getLatestVersionUrl() throws IOException {
		String base = mServerAddress.endsWith("/") ? mServerAddress : mServerAddress + "/";
		return new URL(new URL(base), LATEST_VERSION_FILE);
	}
}
