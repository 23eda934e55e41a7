// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Reads and writes the lab folder (see LabStore): agents/<id>.json, devices/<id>.json,
// tasks/<deviceId>/*.json, results/ and messages/<agentId>.log.
package com.ralrito.client;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public class DeviceManager {
	private final SecurityContext mSecurityContext;

	public DeviceManager(SecurityContext securityContext) {
		this.mSecurityContext = securityContext;
	}

	private static Path agentFile(String agentId) {
		return LabStore.path("agents", agentId + ".json");
	}

	private static Path deviceFile(String deviceId) {
		return LabStore.path("devices", deviceId + ".json");
	}

	/** The first agent record whose key1 matches value1 or key2 matches value2 (ignoring case); null when none. */
	private static ObjectNode findAgent(String key1, String value1, String key2, String value2) throws IOException {
		for (ObjectNode record : LabStore.readAll(LabStore.path("agents"))) {
			if (LabStore.matches(record, key1, value1) || LabStore.matches(record, key2, value2)) {
				return record;
			}
		}
		return null;
	}

	private static Agent agentOrNotFound(ObjectNode record, String what) throws ResourceNotFoundException, IOException {
		if (record == null) {
			throw new ResourceNotFoundException("No agent " + what + ".");
		}
		return LabStore.convert(record, Agent.class);
	}

	public Agent getAgentBySerialNumber(String serialNumber, String applicationId) throws ServerException,
			ResourceNotFoundException, IOException {
		return agentOrNotFound(findAgent("SerialNumber", serialNumber, null, null), "with serial number " + serialNumber);
	}

	public Agent getAgentByHardwareId(String hardwareId, String applicationId) throws ServerException,
			ResourceNotFoundException, IOException {
		return agentOrNotFound(findAgent("HardwareId", hardwareId, null, null), "with hardware id " + hardwareId);
	}

	public Agent getAgentByMacAddressId(String ethernetMacAddress, String wlanMacAddress, String applicationId)
			throws ServerException, ResourceNotFoundException, IOException {
		return agentOrNotFound(findAgent("EthernetMacAddress", ethernetMacAddress, "WLanMacAddress", wlanMacAddress),
				"with MAC address " + ethernetMacAddress + "/" + wlanMacAddress);
	}

	/** Returns the record already matching (same lookup as the agent's), else stores a new one. */
	public Agent registerAgent(Agent agent) throws ServerException, ResourceAlreadyExistsException, IOException {
		synchronized (LabStore.class) {
			ObjectNode record = agent.getSerialNumber() != null ? findAgent("SerialNumber", agent.getSerialNumber(), null, null)
					: agent.getHardwareId() != null ? findAgent("HardwareId", agent.getHardwareId(), null, null)
					: findAgent("EthernetMacAddress", agent.getEthernetMacAddress(), "WLanMacAddress", agent.getWLanMacAddress());
			if (record == null) {
				record = LabStore.MAPPER.valueToTree(agent);
				record.put("Id", LabStore.newId());
				record.put("SecurityStamp", LabStore.newId());
				record.put("SubscriptionId", agent.getApplicationId());
				record.put("Enabled", true);
				LabStore.write(agentFile(record.get("Id").asText()), record);
			}
			return LabStore.convert(record, Agent.class);
		}
	}

	public void updateAgentVersion(String version, String agentId, String securityStamp, String subscriptionId)
			throws ServerException, ResourceNotFoundException, IllegalOperationException, IOException {
		if (!LabStore.update(agentFile(agentId), "Version", version)) {
			throw new ResourceNotFoundException("No agent " + agentId + ".");
		}
	}

	public Agent getAgentProperty(AgentProperty property, String agentId, String subscriptionId) throws ServerException,
			ResourceNotFoundException, IOException {
		return agentOrNotFound(LabStore.read(agentFile(agentId)), agentId);
	}

	public void sendAgentConnectionStateChangedEvent(AgentStatus status, String agentId, String subscriptionId)
			throws ServerException, ResourceNotFoundException, IOException {
		if (!LabStore.update(agentFile(agentId), "Status", status.name())) {
			throw new ResourceNotFoundException("No agent " + agentId + ".");
		}
	}

	public void sendAgentHeartbeat(String agentId, String subscriptionId) throws ServerException,
			ResourceNotFoundException, IOException {
		if (!LabStore.update(agentFile(agentId), "LastHeartbeat", LabStore.now())) {
			throw new ResourceNotFoundException("No agent " + agentId + ".");
		}
	}

	/** Not a call of the lab service's client: appends "<time>\t<type>\t<deviceId or ->\t<message>" to messages/<agentId>.log. */
	public void reportAgentMessage(String agentId, String subscriptionId, String deviceId, String deviceHardwareId,
			String messageType, String message) throws ServerException, IOException {
		LabStore.appendLine(LabStore.path("messages", agentId + ".log"), LabStore.now() + "\t" + messageType + "\t"
				+ (deviceId == null ? "-" : deviceId) + "\t" + String.valueOf(message).replace('\r', ' ').replace('\n', ' '));
	}

	public DeviceInfoRequestResult getRegisteredDevicesOfAgent(String agentId, String subscriptionId,
			RequestSetting setting) throws ServerException, ResourceNotFoundException, IOException {
		List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		for (ObjectNode record : LabStore.readAll(LabStore.path("devices"))) {
			if (LabStore.matches(record, "AgentId", agentId)) {
				devices.add(LabStore.convert(record, DeviceInfo.class));
			}
		}
		return new DeviceInfoRequestResult(devices.toArray(new DeviceInfo[0]));
	}

	/** Updates the record with this HardwareId (ignoring case) and AgentId, keeping its Id and Enabled; else stores a new one. */
	public DeviceInfo registerDevice(Device device) throws ServerException, ResourceAlreadyExistsException, IOException {
		synchronized (LabStore.class) {
			ObjectNode payload = LabStore.MAPPER.valueToTree(device);
			payload.remove("Id");
			payload.remove("Enabled");
			ObjectNode record = null;
			for (ObjectNode candidate : LabStore.readAll(LabStore.path("devices"))) {
				if (LabStore.matches(candidate, "HardwareId", device.getHardwareId())
						&& LabStore.matches(candidate, "AgentId", device.getAgentId())) {
					record = candidate;
					break;
				}
			}
			if (record == null) {
				record = LabStore.MAPPER.createObjectNode();
				record.put("Id", LabStore.newId());
				record.put("Enabled", true);
				record.put("Status", DeviceStatus.Offline.name());
			}
			record.setAll(payload);
			LabStore.write(deviceFile(record.get("Id").asText()), record);
			return LabStore.convert(record, DeviceInfo.class);
		}
	}

	public Device getDeviceProperty(DeviceProperty property, String deviceId, String subscriptionId)
			throws ServerException, ResourceNotFoundException, IOException {
		ObjectNode record = LabStore.read(deviceFile(deviceId));
		if (record == null) {
			throw new ResourceNotFoundException("No device " + deviceId + ".");
		}
		return LabStore.convert(record, Device.class);
	}

	public void sendDeviceConnectionStateChangedEvent(DeviceStatus status, String deviceId, String agentId,
			String subscriptionId) throws ServerException, IOException {
		if (!LabStore.update(deviceFile(deviceId), "Status", status.name())) {
			throw new ServerException("No device " + deviceId + ".");
		}
	}

	public void sendDeviceHeartbeat(String deviceId, String subscriptionId) throws ServerException,
			ResourceNotFoundException, IOException {
		if (!LabStore.update(deviceFile(deviceId), "LastHeartbeat", LabStore.now())) {
			throw new ResourceNotFoundException("No device " + deviceId + ".");
		}
	}

	/** Hands out the oldest queued task of the device once (the file is removed). */
	public DeviceTask getDeviceTask(String deviceId, String agentId, String subscriptionId) throws ServerException,
			ResourceNotFoundException, IOException {
		ObjectNode record = LabStore.take(LabStore.path("tasks", deviceId));
		if (record == null) {
			throw new ResourceNotFoundException("No task queued for device " + deviceId + ".");
		}
		return LabStore.convert(record, DeviceTask.class);
	}

	public void reportDeviceTaskResult(DeviceTaskResult result) throws ServerException, IOException {
		LabStore.write(LabStore.path("results", result.getDeviceTaskId() + ".json"), LabStore.MAPPER.valueToTree(result));
	}

	public void reportDeviceTaskResultDetail(DeviceTaskResultDetail detail) throws ServerException, IOException {
		LabStore.append(LabStore.path("results", detail.getTaskExecutionId() + "-details.json"), detail);
	}

	public void reportDeviceTaskResultData(DeviceTaskResultDataCollection data) throws ServerException, IOException {
		LabStore.append(LabStore.path("results", data.getTaskExecutionId() + "-data.json"), data);
	}

	/** A fresh token; its signature is the hex SHA-256 of the token. */
	public TestExecutionToken getTestExecutionToken(String deviceHardwareId, String subscriptionId)
			throws ServerException, ResourceNotFoundException, IOException {
		String token = LabStore.newId();
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
			return new TestExecutionToken(token, HexFormat.of().formatHex(hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
