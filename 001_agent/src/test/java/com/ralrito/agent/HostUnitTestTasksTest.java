/*
 * Builds a test jar and a separate dep.jar against each runner jar, runs them through the host
 * test tasks, and has check assert one shared outcome. That outcome is Failed with one pass, one
 * fail and one skip, plus a details file with a single entry for the failed test. The passing
 * tests call into dep.jar, so they pass only when the Dependencies parameter puts it on the
 * classpath.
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

/** Host_RunJUnitTest and Host_RunTestNGTest on a generated test jar with one passing, one failing and one ignored test. */
public class HostUnitTestTasksTest {

	/**
	 * answer returns 42, which each passing test compares against.
	 */
	private static final String DEP = "package dep; public class Dep { public static int answer() { return 42; } }";

	@Test
	public void junitTestCountsPassFailAndSkip() throws Exception {
		AgentTestLab lab = AgentTestLab.get();
		File wd = lab.workingDir();
		// The runner jar bundles JUnit, so the test sources compile against it.
		String runner = new File(lab.app, "tools/junit/junit-runner.jar").getPath();
		jar(new File(wd, "dep.jar"), runner, "dep.Dep", DEP);
		// The classpath joins the runner jar and dep.jar with the platform's path separator.
		jar(new File(wd, "ju.jar"), runner + File.pathSeparator + new File(wd, "dep.jar"), "ju.SampleTest",
				"package ju; import org.junit.*; public class SampleTest {"
						+ " @Test public void a_pass() { Assert.assertEquals(42, dep.Dep.answer()); }"
						+ " @Test public void a_fail() { Assert.fail(\"boom\"); }"
						+ " @Ignore @Test public void a_ignored() { }"
						+ " @Test public void b_filteredOut() { Assert.fail(); } }");
		// Classes is given with spaces around it; Filters #a_ keeps the a_ methods and drops
		// b_filteredOut, which would otherwise raise the fail count to 2.
		check(lab, "Host_RunJUnitTest", Map.of("JarFile", "ju.jar", "Classes", " ju.SampleTest ",
				"Dependencies", "dep.jar", "Filters", "#a_, #none"), "ju.SampleTest#a_fail");
	}

	@Test
	public void testngTestCountsPassFailAndSkip() throws Exception {
		AgentTestLab lab = AgentTestLab.get();
		File wd = lab.workingDir();
		String runner = new File(lab.app, "tools/testng/testng-runner.jar").getPath();
		jar(new File(wd, "dep.jar"), runner, "dep.Dep", DEP);
		jar(new File(wd, "tn.jar"), runner + File.pathSeparator + new File(wd, "dep.jar"), "tn.SampleTest",
				"package tn; import org.testng.Assert; import org.testng.annotations.Test; public class SampleTest {"
						+ " @Test public void pass() { Assert.assertEquals(dep.Dep.answer(), 42); }"
						+ " @Test public void fail() { Assert.fail(\"boom\"); }"
						+ " @Test(enabled = false) public void ignored() { } }");
		// The suite XML names the class to run.
		Files.writeString(new File(wd, "suite.xml").toPath(), "<suite name=\"s\"><test name=\"t\"><classes>"
				+ "<class name=\"tn.SampleTest\"/></classes></test></suite>");
		check(lab, "Host_RunTestNGTest", Map.of("JarFile", "tn.jar", "SuiteXml", "suite.xml", "Dependencies", "dep.jar"),
				"tn.SampleTest#fail");
	}

	private static void check(AgentTestLab lab, String type, Map<String, String> parameters, String failed) throws Exception {
		String id = lab.queue(type, "job1", parameters);
		JsonNode result = lab.result(id, 300);
		assertEquals(result.toString(), "Failed", result.path("ResultLevel").asText());
		assertEquals(result.toString(), "1 1 1", result.path("PassCount").asInt() + " " + result.path("FailCount").asInt()
				+ " " + result.path("SkipCount").asInt());
		JsonNode details = lab.read(lab.file("results/" + id + "-details.json"));
		// Only the failed test gets a details entry.
		assertEquals(details.toString(), 1, details.size());
		assertEquals(1, details.get(0).path("Type").asInt());
		assertEquals("Failed", details.get(0).path("Result").asText());
		// The message starts with class#method and CRLF, then holds the failure text.
		assertTrue(details.toString(), details.get(0).path("Message").asText().startsWith(failed + "\r\n"));
		assertTrue(details.toString(), details.get(0).path("Message").asText().contains("boom"));
	}
}
