/*
 * Runs the agent's device tasks on the lab's device and checks their effects through adb shell
 * commands and the device's files. run queues a task, requires the given result level and returns
 * the result for further checks. shell trims the adb output so it can be compared with exact
 * strings. File copies are checked in the device folder on disk and in the lab's working dir.
 */
package com.ralrito.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class DeviceTasksTest {

	private final AgentTestLab lab;

	public DeviceTasksTest() throws Exception {
		lab = AgentTestLab.get();
	}

	/** Runs adb shell on the lab's device with the adb of the application folder. */
	private String shell(String command) throws Exception {
		// Trimming drops the trailing newline of the shell output.
		return lab.adb("shell", command).trim();
	}

	private JsonNode run(String type, Map<String, String> parameters, String level) throws Exception {
		JsonNode result = lab.run(type, parameters);
		assertEquals(result.toString(), level, result.path("ResultLevel").asText());
		return result;
	}

	@Test
	public void rebootBringsTheDeviceBack() throws Exception {
		long start = System.currentTimeMillis();
		run("Device_Reboot", Map.of(), "Passed");
		// Uptime in seconds times 1000 must be less than the time since the test began, so the
		// device restarted after it: 12.5 s of uptime is 12500 ms, below a 40000 ms run.
		assertTrue(Double.parseDouble(shell("cat /proc/uptime").split(" ")[0]) * 1000 < System.currentTimeMillis() - start);
	}

	@Test
	public void captureScreenshotSavesAPngOfTheDisplay() throws Exception {
		run("Device_CaptureScreenshot", Map.of("OutputFile", "screen.png"), "Passed");
		// A relative OutputFile lands in the output folder of the working dir, and the image
		// matches the 1080 by 1920 display of the device record.
		BufferedImage image = ImageIO.read(new File(lab.workingDir(), "output/screen.png"));
		assertEquals(1080, image.getWidth());
		assertEquals(1920, image.getHeight());
	}

	@Test
	public void unlockScreenTurnsTheScreenOn() throws Exception {
		lab.deviceRecord(lab.device);
		// Key event 26 toggles the power, so it is sent only when the screen is on, and the task
		// always starts from OFF.
		if (shell("dumpsys display | grep mScreenState").endsWith("ON")) {
			shell("input keyevent 26");
		}
		assertEquals("mScreenState=OFF", shell("dumpsys display | grep mScreenState"));
		run("Device_UnlockScreen", Map.of(), "Passed");
		assertEquals("mScreenState=ON", shell("dumpsys display | grep mScreenState"));
	}

	@Test
	public void toggleWifiTurnsItOff() throws Exception {
		// OFF here and on below both pass, so the Switch value matches regardless of case.
		run("Device_ToggleWifiConnection", Map.of("Switch", "OFF"), "Passed");
		assertEquals("0", shell("settings get global wifi_on"));
	}

	@Test
	public void anInvalidSwitchValueAborts() throws Exception {
		JsonNode invalid = run("Device_ToggleWifiConnection", Map.of("Switch", "maybe"), "Aborted");
		assertEquals("Invalid value for parameter 'Switch'. Value should be 'on' or 'off'.", invalid.path("Message").asText());
	}

	@Test
	public void toggleBluetoothTurnsItOn() throws Exception {
		run("Device_ToggleBluetoothConnection", Map.of("Switch", "on"), "Passed");
		assertEquals("1", shell("settings get global bluetooth_on"));
	}

	@Test
	public void connectToWifiNetworkJoinsTheNetwork() throws Exception {
		// The password holds a space and must reach the device as one value.
		run("Device_ConnectToWifiNetwork", Map.of("SecurityMode", "WPA", "SSID", "LabNet", "Password", "secret 1"), "Passed");
		assertEquals("Wi-Fi is enabled\nmWifiInfo SSID: LabNet", shell("dumpsys wifi"));
	}

	@Test
	public void copyFilesToDeviceCopiesAFileAndAFolder() throws Exception {
		File dir = new File(lab.workingDir(), "up/sub");
		dir.mkdirs();
		Files.writeString(new File(lab.workingDir(), "one.txt").toPath(), "one");
		Files.writeString(new File(dir, "two.txt").toPath(), "two");
		// Sources and Destinations are comma lists paired by position: one.txt goes to
		// /sdcard/one.txt, and the folder up goes with its sub folder to /sdcard/up.
		run("Device_CopyFilesToDevice", Map.of("Sources", "one.txt,up", "Destinations", "/sdcard/one.txt,/sdcard/up"), "Passed");
		// The device's /sdcard is the sdcard folder inside its folder on disk.
		assertEquals("one", Files.readString(new File(lab.device.folder, "sdcard/one.txt").toPath()));
		assertEquals("two", Files.readString(new File(lab.device.folder, "sdcard/up/sub/two.txt").toPath()));
	}

	@Test
	public void copyFilesFromDeviceCopiesAFolder() throws Exception {
		File dir = new File(lab.device.folder, "sdcard/down/sub");
		dir.mkdirs();
		Files.writeString(new File(dir, "nested.txt").toPath(), "nested");
		// The destination is relative to the working dir, and the contents of the folder land in
		// fromdevice, keeping sub/nested.txt.
		run("Device_CopyFilesFromDevice", Map.of("Sources", "/sdcard/down", "Destinations", "fromdevice"), "Passed");
		assertEquals("nested", Files.readString(new File(lab.workingDir(), "fromdevice/sub/nested.txt").toPath()));
		// without overwrite, the copy into the same folder keeps the file already there
		Files.writeString(new File(dir, "nested.txt").toPath(), "changed");
		run("Device_CopyFilesFromDevice", Map.of("Sources", "/sdcard/down", "Destinations", "fromdevice", "Overwrite", "false"), "Passed");
		assertEquals("nested", Files.readString(new File(lab.workingDir(), "fromdevice/sub/nested.txt").toPath()));
	}
}
