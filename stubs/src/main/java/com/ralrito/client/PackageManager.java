// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Reads package records from the lab folder: <api>/packages/<id>.json with the keys Id, Name,
// FileName, SubscriptionId, Compressed, Shared and AccessString (the blob URL to download from).
package com.ralrito.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PackageManager {
	private final SecurityContext mSecurityContext;

	public PackageManager(SecurityContext securityContext) {
		this.mSecurityContext = securityContext;
	}

	public String getPackageAccessString(String packageId, String version, boolean writeMode,
			String packageSubscriptionId, String subscriptionId) throws ServerException, ResourceNotFoundException,
			IOException {
		ObjectNode record = LabStore.read(LabStore.path("packages", packageId + ".json"));
		if (record == null) {
			throw new ResourceNotFoundException("No package " + packageId + ".");
		}
		JsonNode url = record.get("AccessString");
		return url == null || url.isNull() ? null : url.asText();
	}

	/** The packages whose keys named by the filters (ignoring case) equal the filter values (ignoring case). */
	public PackageRequestResult getPackages(String subscriptionId, RequestSetting setting) throws ServerException,
			ResourceNotFoundException, IOException {
		List<PackageInfo> packages = new ArrayList<PackageInfo>();
		for (ObjectNode record : LabStore.readAll(LabStore.path("packages"))) {
			if (setting == null || setting.Filters == null || matchesAll(record, setting.Filters)) {
				packages.add(LabStore.convert(record, PackageInfo.class));
			}
		}
		return new PackageRequestResult(packages.toArray(new PackageInfo[0]));
	}

	private static boolean matchesAll(ObjectNode record, RequestFilter[] filters) {
		for (RequestFilter filter : filters) {
			boolean found = false;
			for (Iterator<Map.Entry<String, JsonNode>> it = record.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> field = it.next();
				if (field.getKey().equalsIgnoreCase(filter.FilterBy)) {
					found = LabStore.matches(record, field.getKey(), filter.FilterValue);
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}
}
