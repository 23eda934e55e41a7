// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Reads subscription settings from the lab folder: <api>/settings/<settingId> holds the value as text.
package com.ralrito.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SubscriptionManager {
	private final SecurityContext mSecurityContext;

	public SubscriptionManager(SecurityContext securityContext) {
		this.mSecurityContext = securityContext;
	}

	public String getSubscriptionSettingValue(String settingId, String subscriptionId) throws ServerException,
			ResourceNotFoundException, IOException {
		Path file = LabStore.path("settings", settingId);
		if (!Files.isRegularFile(file)) {
			throw new ResourceNotFoundException("No setting " + settingId + ".");
		}
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
	}
}
