/*
 * Queues the Android boot and app-startup performance tasks on the shared AgentTestLab, then
 * checks the data files, output logs and details files those tasks write. runForData queues a
 * task, requires it to pass, and checks the data label and the entry names in order. It also
 * stores the task id in the id field, and output builds log file names from that field, so a test
 * must call runForData before output. The last test starts a device reporting Android 10 and
 * expects the memory reads to fail, with messages in the details file.
 */
package com.ralrito.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class AndroidPerformanceTasksTest {

	/**
	 * The lab that every task here is queued on and whose result, data and output files are read.
	 */
	private final AgentTestLab lab;
	/**
	 * Id of the task queued last, set by runForData or directly by a test; output uses it to find
	 * that task's logs.
	 */
	private String id;

	public AndroidPerformanceTasksTest() throws Exception {
		lab = AgentTestLab.get();
	}

	/** Runs a task, checks it Passed and gives its data values by name. */
	private JsonNode runForData(String type, Map<String, String> parameters, String[] names) throws Exception {
		// The returned id names the task's result, data and details files under results and its
		// logs under output.
		id = lab.queue(type, "job1", parameters);
		JsonNode result = lab.result(id, 420);
		assertEquals(result.toString(), "Passed", result.path("ResultLevel").asText());
		// The data file is a JSON array; only its first entry is checked, and its Data list holds
		// the named values in order.
		JsonNode data = lab.read(lab.file("results/" + id + "-data.json")).get(0);
		assertEquals("perf", data.path("Label").asText());
		// Names are matched by position, one per data entry; entries past the last name are not
		// checked.
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], data.path("Data").get(i).path("Name").asText());
		}
		// Returns the Data array, so callers index values by the same positions as the names they
		// passed.
		return data.path("Data");
	}

	private String output(String suffix) throws Exception {
		// The log sits in the output folder of the working dir, named by the task id plus a suffix
		// such as _1_bootprof.log.
		return Files.readString(new File(lab.workingDir(), "output/" + id + suffix).toPath());
	}

	@Test
	public void bootPerfDataGivesTheBootTimeAndMemory() throws Exception {
		JsonNode data = runForData("Android_GetBootPerfData", Map.of("Iterations", "1", "Label", "perf"),
				new String[] { "Boot Time", "Free Memory", "Used Memory", "Lost Memory" });
		// Entry 0 is Boot Time, as runForData checked, and must lie between 3000 and 4499.
		long bootMs = data.get(0).path("Value").asLong();
		assertTrue("boot time " + bootMs, bootMs >= 3000 && bootMs < 4500);
		String log = output("_1_bootprof.log");
		// The boot profile logs the end of the boot animation with a fraction, and the reported
		// value is its whole part: a logged 3456.561692 gives 3456.
		assertTrue(log, log.contains(" " + bootMs + ".561692 : 280-SurfaceFlinger : BOOT_Animation:END"));
		long free = data.get(1).path("Value").asLong(), used = data.get(2).path("Value").asLong();
		// Free, used and lost memory must sum to 3891532, the same figure the device record
		// reports as PhysicalRAM.
		assertEquals(3891532, free + used + data.get(3).path("Value").asLong());
		assertTrue(free > 0 && used > 0);
	}

	@Test
	public void appStartupPerfDataGivesTheStartupTimeAndMemory() throws Exception {
		File apk = AgentTestLab.apk(new File(lab.root, "startup.apk"), "com.example.startup", ".MainActivity");
		lab.deviceRecord(lab.device);
		// adb install -r replaces any copy already installed; its output must contain Success.
		String out = lab.adb("install", "-r", apk.getPath());
		assertTrue(out, out.contains("Success"));
		// Two values are expected, in this order: Startup Time, then Memory Used.
		JsonNode data = runForData("Android_GetAppStartupPerfData", Map.of("PackageName", "com.example.startup", "Activity",
				".MainActivity", "Iterations", "1", "TestFirstStart", "false", "Label", "perf"), new String[] { "Startup Time", "Memory Used" });
		long startupMs = data.get(0).path("Value").asLong(), memory = data.get(1).path("Value").asLong();
		String log = output("_1_logcat.log");
		// Reads the time the device logged for the activity; for example, +812ms gives 812.
		java.util.regex.Matcher displayed = java.util.regex.Pattern.compile("Displayed com.example.startup/.MainActivity: \\+(\\d+)ms").matcher(log);
		// The reported startup time may differ from the logged one by at most 50: a logged 812
		// allows 762 to 862.
		assertTrue(log, displayed.find() && Math.abs(startupMs - Long.parseLong(displayed.group(1))) <= 50);
		assertTrue("memory " + memory, memory >= 30_000 && memory < 50_000);
		JsonNode details = lab.read(lab.file("results/" + id + "-details.json"));
		assertEquals(3, details.get(0).path("Type").asInt());
		assertEquals(4, details.get(1).path("Type").asInt());
	}

	@Test
	public void onAndroid10TheMeminfoItCannotParseFailsItsReadsAndIsNotAveraged() throws Exception {
		// A second device in its own folder, whose system/build.prop reports release 10 and SDK 29
		// before it starts.
		AgentTestLab.Device android10 = new AgentTestLab.Device(new File(lab.root, "device10"));
		new File(android10.folder, "system").mkdirs();
		Files.writeString(new File(android10.folder, "system/build.prop").toPath(), "ro.build.version.release=10\nro.build.version.sdk=29\n");
		android10.start();
		try {
			// its dumpsys meminfo gives sizes as 1,234,567K, not as 1234567 kB
			id = lab.queue(android10, "Android_GetBootPerfData", "job1", 10, Map.of("Iterations", "1", "Label", "perf"));
			JsonNode result = lab.result(id, 420);
			JsonNode details = lab.read(lab.file("results/" + id + "-details.json"));
			// The second details entry records the failed memory read for iteration 1; the boot
			// task still writes its details.
			assertEquals(result.toString() + details, "Iteration 1: Getting memory data failed. Error: Read memory data failed. Unable to parse the data.",
					details.path(1).path("Message").asText());
			// The APK is built in the working dir and installed by file name through the
			// Android_InstallApk task, not through adb.
			File apk = AgentTestLab.apk(new File(lab.workingDir(), "startup10.apk"), "com.example.startup10", ".MainActivity");
			assertEquals("Passed", lab.result(lab.queue(android10, "Android_InstallApk", "job1", 10, Map.of("ApkFile", apk.getName())), 120)
					.path("ResultLevel").asText());
			id = lab.queue(android10, "Android_GetAppStartupPerfData", "job1", 10, Map.of("PackageName", "com.example.startup10",
					"Activity", ".MainActivity", "Iterations", "1", "TestFirstStart", "false", "Label", "perf"));
			result = lab.result(id, 420);
			// Without memory data no values are collected, and the result message says so.
			assertEquals(result.toString(), "No performce collected.", result.path("Message").asText());
			details = lab.read(lab.file("results/" + id + "-details.json"));
			// The details still hold the measured startup time first, before the memory failure.
			assertTrue(details.toString(), details.get(0).path("Message").asText().startsWith("Iteration 1: Startup Time="));
			assertEquals("Iteration 1: Getting memory data failed. Error: Read memory data failed. Memory data was unavailable.",
					details.path(1).path("Message").asText());
		} finally {
			// Stopping in finally keeps the Android 10 device from staying up when an assertion
			// fails.
			android10.stop();
		}
	}
}
