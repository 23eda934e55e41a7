/*
 * Checks how the agent registers devices and itself as JSON records under devices and agents in
 * the lab's folders, and how it reacts when a record is disabled. The tests read and rewrite these
 * records with the lab's JSON mapper. The agent picks up the edits by itself, which shows in its
 * heartbeats and in its messages. A test that starts an extra device or agent stops it in finally.
 */
package com.ralrito.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class DeviceRegistrationTest {

	@Test
	public void theDeviceIsRegisteredOnceWithItsPropertiesAndHeartbeats() throws Exception {
		AgentTestLab lab = AgentTestLab.get();
		// 3891532 is the RAM total that the boot performance data also adds its free, used and
		// lost memory up to.
		JsonNode device = lab.deviceRecord(lab.device);
		assertEquals("Lab Phone 1", device.path("Name").asText());
		assertEquals("StandIn-Phone", device.path("Model").asText());
		assertEquals(3891532, device.path("PhysicalRAM").asInt());
		assertEquals(15, device.path("IMEI").asText().length());
		assertEquals("9", device.path("OSVersion").asText());
		assertEquals(1080, device.path("DisplayWidth").asInt());
		assertEquals(1920, device.path("DisplayHeight").asInt());
		// AgentId ties the device to the agent that the lab is running.
		assertEquals(lab.agent.getAgentInfo().getId(), device.path("AgentId").asText());
		File record = lab.file("devices/" + device.path("Id").asText() + ".json");
		// The lambda gives "" once LastHeartbeat is a string, and null while it is not; a read
		// that throws also counts as not ready.
		AgentTestLab.await(120, "device heartbeat", () -> {
			try {
				return lab.read(record).path("LastHeartbeat").isTextual() ? "" : null;
			} catch (Exception e) {
				return null;
			}
		});
		assertTrue(lab.read(lab.file("agents/" + lab.agent.getAgentInfo().getId() + ".json")).path("LastHeartbeat").isTextual());
		// Counts device files whose HardwareId equals the serial; exactly one shows that the
		// device was not registered twice.
		int records = 0;
		for (File f : lab.file("devices").listFiles((d, n) -> n.endsWith(".json"))) {
			records += lab.device.serial().equals(lab.read(f).path("HardwareId").asText()) ? 1 : 0;
		}
		assertEquals(1, records);
	}

	@Test
	public void anAgentStoppedAndStartedAgainStillFollowsItsRecord() throws Exception {
		AgentTestLab lab = AgentTestLab.get();
		// A separate agent with its own data folder, data-restart, so its record is apart from the
		// lab agent's.
		IAgent agent = AgentFactory.createAgent(lab.app.getPath(), new File(lab.root, "data-restart").getPath(), "1.0.0");
		agent.init("restart-1", null, "agent-app", "agent-secret");
		try {
			// startAsync returns before the agent is up, so each start is followed by a wait on
			// isStarted.
			agent.startAsync();
			AgentTestLab.await(60, "agent started", () -> agent.isStarted() ? "" : null);
			agent.stop();
			agent.startAsync();
			AgentTestLab.await(60, "agent started again", () -> agent.isStarted() ? "" : null);
			File record = lab.file("agents/" + agent.getAgentInfo().getId() + ".json");
			// The record is disabled only after the restart, so the message proves the restarted
			// agent still follows the same record.
			AgentTestLab.JSON.writeValue(record, ((ObjectNode) lab.read(record)).put("Enabled", false));
			lab.awaitMessage(agent, 60, "Agent has been disabled. Pausing...");
		} finally {
			// A failed await can leave the agent already stopped, so stop is called only while it
			// is running.
			if (agent.isStarted()) {
				agent.stop();
			}
		}
	}

	@Test
	public void theNameComesFromTheCustomIdFileInDataLocalWhenTmpHasNone() throws Exception {
		AgentTestLab lab = AgentTestLab.get();
		AgentTestLab.Device third = new AgentTestLab.Device(new File(lab.root, "device3"));
		// The file is placed in data/local and not in tmp, so the name Lab Phone 3 can only come
		// from there.
		File customId = new File(third.folder, "data/local/ralrito_customid.json");
		customId.getParentFile().mkdirs();
		Files.writeString(customId.toPath(), "{\"hardware_name\":\"Lab Phone 3\"}");
		third.start();
		try {
			assertEquals("Lab Phone 3", lab.deviceRecord(third).path("Name").asText());
		} finally {
			third.stop();
		}
	}

	@Test
	public void aDisabledDeviceGetsNoTasks() throws Exception {
		AgentTestLab lab = AgentTestLab.get();
		// start returns the device itself, so creating and starting fit in one line.
		AgentTestLab.Device second = new AgentTestLab.Device(new File(lab.root, "device2")).start();
		try {
			JsonNode record = lab.deviceRecord(second);
			File file = lab.file("devices/" + record.path("Id").asText() + ".json");
			((ObjectNode) record).put("Enabled", false);
			AgentTestLab.JSON.writeValue(file, record);
			lab.awaitMessage(lab.agent, 150, "Device is disabled.");
			// Queues a task by hand as tasks/<device id>/1.json, in the same form the lab's queue
			// writes.
			File queued = new File(lab.file("tasks/" + record.path("Id").asText()), "1.json");
			queued.getParentFile().mkdirs();
			Files.writeString(queued.toPath(), "{\"Id\":\"disabled-task\",\"DeviceId\":\"" + record.path("Id").asText()
					+ "\",\"JobExecutionId\":\"job2\",\"TaskTypeId\":\"Host_CopyFiles\",\"Timeout\":1}");
			// After 25 s the task file must still be there with no result, showing that the
			// disabled device took no task.
			Thread.sleep(25000);
			assertTrue(queued.exists());
			assertFalse(lab.file("results/disabled-task.json").exists());
		} finally {
			second.stop();
		}
	}
}
