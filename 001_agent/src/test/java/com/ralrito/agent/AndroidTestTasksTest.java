/*
 * Runs the agent's Android test tasks on test packages and jars built during the test, and checks
 * each result's level together with its pass and fail counts. installTestApk writes a plain app t
 * and a test package t.test, whose manifest declares the instrumentation runner, then pushes and
 * installs both over adb. The JUnit and stress tests call it first. The UiAutomator and Appium
 * tests instead compile jars against the runner jars in the application's tools folder. StatusTest
 * passes only when the endpoint named by a system property answers /status with 200.
 */
package com.ralrito.agent;

import static com.ralrito.agent.AgentTestLab.jar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** The Android test jobs on the stand-in device, on test APKs and jars generated here. */
public class AndroidTestTasksTest {

	/**
	 * Runner class named in the test manifest and in each stress config line; junitTest also
	 * passes it in lower case.
	 */
	private static final String RUNNER = "android.support.test.runner.AndroidJUnitRunner";
	/**
	 * One passing and one failing test, so a full run of SampleTest gives Failed 1 1.
	 */
	private static final String TESTS = "package t; import org.junit.*; public class SampleTest {"
			+ " @Test public void pass() { } @Test public void fail() { Assert.fail(\"boom\"); } }";
	/**
	 * Shared by the JUnit and TestNG Appium tests; each prepends its own package and imports, so
	 * Assert resolves to that framework's class.
	 */
	private static final String STATUS = " public class StatusTest { @Test public void status() throws Exception {"
			+ " Assert.assertEquals(((java.net.HttpURLConnection) new java.net.URL(System.getProperty(\"com.ralrito.endpoint\")"
			+ " + \"/status\").openConnection()).getResponseCode(), 200); } }";

	private final AgentTestLab lab;
	private final File wd;
	/**
	 * JUnit runner jar, used as the classpath when compiling the test sources.
	 */
	private final String junit;

	public AndroidTestTasksTest() throws Exception {
		lab = AgentTestLab.get();
		wd = lab.workingDir();
		// Created here so the tests can write their jars and config files into it.
		wd.mkdirs();
		junit = new File(lab.app, "tools/junit/junit-runner.jar").getPath();
	}

	/** Installs the app t and its test APK t.test holding SampleTest. */
	private void installTestApk() throws Exception {
		File app = new File(wd, "t.apk"), test = new File(wd, "t-test.apk");
		// The app t is only a manifest written as text.
		Files.writeString(app.toPath(), "<manifest package=\"t\"/>");
		// The test package is a jar holding a manifest that points the instrumentation at t, plus
		// the compiled SampleTest.
		jar(test, junit, "AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"t.test\">"
				+ "<instrumentation android:name=\"" + RUNNER + "\" android:targetPackage=\"t\"/></manifest>", "t.SampleTest", TESTS);
		for (File apk : new File[] { app, test }) {
			// Each file is pushed to /data/local/tmp and installed from there; pm install -r
			// replaces an earlier install.
			lab.adb("push", apk.getPath(), "/data/local/tmp/" + apk.getName());
			lab.adb("shell", "pm install -r /data/local/tmp/" + apk.getName());
		}
	}

	private static void assertResult(JsonNode result, String expected) {
		// Compares one string of the form level pass fail, e.g. Failed 1 1, so a mismatch shows
		// all three values along with the full result.
		assertEquals(result.toString(), expected, result.path("ResultLevel").asText() + " " + result.path("PassCount").asInt()
				+ " " + result.path("FailCount").asInt());
	}

	@Test
	public void junitTest() throws Exception {
		installTestApk();
		assertResult(lab.run("Android_RunJUnitTest", Map.of("TargetPackage", "t", "TestPackage", "t.test")), "Failed 1 1");
		// the agent matches the runner ignoring case, the device does not: INSTRUMENTATION_FAILED
		assertResult(lab.run("Android_RunJUnitTest", Map.of("TargetPackage", "t", "TestPackage", "t.test", "Runner", RUNNER.toLowerCase())),
				"Failed 0 1");
	}

	@Test
	public void junitStressTest() throws Exception {
		installTestApk();
		// Each iteration runs one of the two lines at random for a minute: both pass and fail iterations are counted.
		Files.writeString(new File(wd, "stress.txt").toPath(), "-e class t.SampleTest#pass t.test/" + RUNNER
				+ "\n-e class t.SampleTest#fail t.test/" + RUNNER + "\n");
		JsonNode result = lab.run("Android_RunJUnitStressTest", Map.of("Duration", "1", "ConfigFile", "stress.txt"));
		assertEquals(result.toString(), "Failed", result.path("ResultLevel").asText());
		// Both counts above zero show that both config lines were picked at least once.
		assertTrue(result.toString(), result.path("PassCount").asInt() > 0 && result.path("FailCount").asInt() > 0);
	}

	@Test
	public void uiAutomatorTest() throws Exception {
		// ui.jar holds SampleTest and OkTest, and the Classes parameter picks which one runs.
		jar(new File(wd, "ui.jar"), junit, "t.SampleTest", TESTS, "t.OkTest",
				"package t; import org.junit.*; public class OkTest { @Test public void a() { } @Test public void b() { } }");
		assertResult(lab.run("Android_RunUiAutomatorTest", Map.of("JarFile", "ui.jar", "Classes", "t.SampleTest")), "Failed 1 1");
		assertResult(lab.run("Android_RunUiAutomatorTest", Map.of("JarFile", "ui.jar", "Classes", "t.OkTest")), "Passed 2 0");
		// dep.jar is built with no entries given; Dependencies takes absolute paths separated by a
		// comma and a space, here including ui.jar itself.
		jar(new File(wd, "dep.jar"), junit);
		assertResult(lab.run("Android_RunUiAutomatorTest", Map.of("JarFile", "ui.jar", "Classes", "t.OkTest", "Dependencies",
				new File(wd, "dep.jar").getAbsolutePath() + ", " + new File(wd, "ui.jar").getAbsolutePath())), "Passed 2 0");
	}

	@Test
	public void junitAppiumTest() throws Exception {
		jar(new File(wd, "aj.jar"), junit, "a.StatusTest", "package a; import org.junit.*;" + STATUS);
		// StatusTest passes only if the endpoint given to it answers, which gives Passed 1 0.
		assertResult(lab.run("Android_RunJUnitAppiumTest", Map.of("JarFile", "aj.jar", "Classes", "a.StatusTest")), "Passed 1 0");
	}

	@Test
	public void testngAppiumTest() throws Exception {
		// Compiled against the TestNG runner jar, so Assert here is TestNG's.
		jar(new File(wd, "an.jar"), new File(lab.app, "tools/testng/testng-runner.jar").getPath(), "n.StatusTest",
				"package n; import org.testng.Assert; import org.testng.annotations.Test;" + STATUS);
		// For TestNG the suite XML names the class, in place of the Classes parameter.
		Files.writeString(new File(wd, "an.xml").toPath(), "<suite name=\"s\"><test name=\"t\"><classes><class name=\"n.StatusTest\"/>"
				+ "</classes></test></suite>");
		assertResult(lab.run("Android_RunTestNGAppiumTest", Map.of("JarFile", "an.jar", "SuiteXml", "an.xml")), "Passed 1 0");
	}
}
