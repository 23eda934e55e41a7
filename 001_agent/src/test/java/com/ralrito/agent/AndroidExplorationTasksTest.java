package com.ralrito.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ralrito.agent.AgentTestLab.assertPassed;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class AndroidExplorationTasksTest {

	private final AgentTestLab lab;

	public AndroidExplorationTasksTest() throws Exception {
		lab = AgentTestLab.get();
		lab.workingDir().mkdirs();
	}

	/** A stand-in APK in the job's working dir with the given activities. */
	private File apk(String pkg, String... activities) throws Exception {
		return AgentTestLab.apk(new File(lab.workingDir(), pkg + ".apk"), pkg, activities);
	}

	private void install(String pkg, String... activities) throws Exception {
		assertPassed(lab.run("Android_InstallApk", Map.of("ApkFile", apk(pkg, activities).getName(), "Reinstall", "true")));
	}

	private JsonNode results(String taskId, String kind) throws Exception {
		return lab.read(lab.file("results/" + taskId + "-" + kind + ".json"));
	}

	@Test
	public void monkeyTestPassesOnAnInstalledAppAndFindsNoPackageOtherwise() throws Exception {
		install("com.example.monkey", ".MainActivity", ".SettingsActivity");
		JsonNode result = lab.run("Android_RunMonkeyTest",
				Map.of("ConfigText", "{\"Packages\":[\"com.example.monkey\"],\"Throttle\":10,\"Count\":50}", "LogLevel", "info"));
		assertPassed(result);
		assertEquals(1, result.path("PassCount").asInt());
		result = lab.run("Android_RunMonkeyTest", Map.of("RawConfig", "-p com.example.absent 50"));
		assertEquals("Failed", result.path("ResultLevel").asText());
		assertEquals("No valid packages to run monkey according to configuration.", result.path("Message").asText());
	}

	@Test
	public void monkeyTestReadsAConfigFileOfSeveralLinesAndAbortsAConfigWithoutACount() throws Exception {
		install("com.example.monkey", ".MainActivity", ".SettingsActivity");
		Files.writeString(new File(lab.workingDir(), "monkey.txt").toPath(), "-p com.example.monkey\n--throttle 10\n50\n");
		JsonNode result = lab.run("Android_RunMonkeyTest", Map.of("RawConfigFile", "monkey.txt"));
		assertPassed(result);
		result = lab.run("Android_RunMonkeyTest", Map.of("RawConfig", "-p com.example.monkey"));
		assertEquals(result.toString(), "Aborted", result.path("ResultLevel").asText());
		assertEquals("Invalid configuration for monkey test. Configuration=-p com.example.monkey", result.path("Message").asText());
	}

	@Test
	public void internalMonkeyTestRunsForTheDurationAndReportsCounts() throws Exception {
		install("com.example.internal", ".MainActivity");
		String id = lab.queue("Android_RunInternalMonkeyTest", "job1", Map.of("RawConfig", "--throttle 100 1000000",
				"PackageName", "com.example.internal", "Label", "Run on $(DeviceId)", "Duration", "1"));
		JsonNode result = lab.result(id, 360);
		assertPassed(result);
		assertTrue(result.toString(), result.path("Message").asText().startsWith("TargetDuration=1 minutes, Execution Time="));
		assertTrue(result.toString(), result.path("Message").asText().endsWith(
				"Anr Count=0, Crash Count=0, Runtime Error Count=0, Fatal Error Count=0, Message=null"));
		JsonNode data = results(id, "data").get(0);
		assertEquals(4, data.path("Type").asInt());
		assertEquals("Run on " + lab.device.serial(), data.path("Label").asText());
		StringBuilder names = new StringBuilder();
		// the execution time is truncated to whole minutes: 1, or 0 when the stop came a millisecond early
		data.path("Data").forEach(d -> names.append(d.path("Name").asText()).append('=')
				.append(d.path("Name").asText().equals("Duration") ? d.path("Unit").asText() : d.path("Value").asText()).append(','));
		assertEquals("ANR Count=0,Crash Count=0,Runtime Error Count=0,Fatal Error Count=0,Duration=Minute,", names.toString());
	}

	@Test
	public void topAppTestReportsOneDetailPerApp() throws Exception {
		String url = apk("com.example.top", ".MainActivity").toURI().toString();
		String id = lab.queue("Android_RunTopAppTest", "job1", Map.of("AppList", "[{\"name\":\"Store\",\"apps\":["
				+ "{\"name\":\"Top\",\"package\":\"com.example.top\",\"url\":\"" + url + "\"},"
				+ "{\"name\":\"Gone\",\"package\":\"com.example.gone\",\"url\":\"" + url.replace("top.apk", "gone.apk") + "\"}]}]"));
		JsonNode result = lab.result(id, 420);
		assertEquals(result.toString(), "Failed", result.path("ResultLevel").asText());
		assertEquals(1, result.path("PassCount").asInt());
		assertEquals(1, result.path("FailCount").asInt());
		JsonNode details = results(id, "details");
		assertEquals(2, details.size());
		assertEquals("Passed", details.get(0).path("Result").asText());
		assertEquals("Market:Store, App:Top, Package:com.example.top, Url:" + url, details.get(0).path("Message").asText());
		assertEquals(1, details.get(1).path("Type").asInt());
		assertTrue(details.get(1).path("Message").asText().startsWith("Market:Store, App:Gone, Package:com.example.gone, Url:"));
	}

	@Test
	public void topAppTestAbortsOnAnAppListFileWithoutAList() throws Exception {
		Files.writeString(new File(lab.workingDir(), "top-apps.txt").toPath(), "no apps yet");
		JsonNode result = lab.run("Android_RunTopAppTest", Map.of("AppListFile", "top-apps.txt"));
		assertEquals(result.toString(), "Aborted", result.path("ResultLevel").asText());
		assertEquals("Unable to parse the app list.", result.path("Message").asText());
	}

	@Test
	public void appTraversalTestVisitsEveryActivity() throws Exception {
		install("com.example.traverse", ".MainActivity", ".ListActivity", ".DetailActivity");
		JsonNode result = lab.run("Android_RunAppTraversalTest", Map.of("PackageName", "com.example.traverse", "MaxTime", "1"));
		assertPassed(result);
		assertTrue(result.toString(), result.path("Message").asText().endsWith(" 3 page(s) traversed. 0 error(s) captured."));
	}

	@Test
	public void appTraversalTestFailsOnAPermissionPromptItCannotDismiss() throws Exception {
		// the package installer's page is a permission prompt without an allow button
		install("com.android.packageinstaller", ".GrantPermissionsActivity");
		JsonNode result = lab.run("Android_RunAppTraversalTest", Map.of("PackageName", "com.android.packageinstaller", "MaxTime", "1"));
		assertEquals(result.toString(), "Failed", result.path("ResultLevel").asText());
		assertEquals("Failed to handle permission prompt. 0 page(s) traversed. 0 error(s) captured.", result.path("Message").asText());
	}
}
