/*
 * Runs the agent's host tasks in the lab's working dir and checks the files they write in its
 * output folder. Scripts and jars learn the output folder from their last argument or from their
 * environment, write there, and the test reads the file back. Later tests cover missing
 * parameters, missing scripts, unknown types, timeouts and failing exit codes. The last test
 * aborts a running task through a command queued for the same job. The bash test also checks that
 * the threads that waited for scripts do not linger.
 */
package com.ralrito.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ralrito.agent.AgentTestLab.assertPassed;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class HostTasksTest {

	private final AgentTestLab lab;
	private final File workingDir;
	/**
	 * Output folder inside the working dir, where the tasks put their files.
	 */
	private final File outputDir;

	public HostTasksTest() throws Exception {
		lab = AgentTestLab.get();
		workingDir = lab.workingDir();
		outputDir = new File(workingDir, "output");
		workingDir.mkdirs();
	}

	private File write(String name, String text) throws Exception {
		File f = new File(workingDir, name);
		// Creating the parents lets names such as src/sub/b.txt or ../job-abort/sleep.sh be
		// written.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void copyFilesCopiesFilesAndFoldersWithTokens() throws Exception {
		write("src/a.txt", "a");
		write("src/sub/b.txt", "b");
		write("c.txt", "c");
		// Tokens in Destinations match with case ignored; src is copied with its sub folder to
		// output/copied.
		assertPassed(lab.run("Host_CopyFiles", Map.of("Sources", "src,c.txt", "Destinations",
				"$(OutputDir)/copied,$(workingdir)/copies/c.txt", "Overwrite", "true")));
		assertEquals("b", Files.readString(new File(outputDir, "copied/sub/b.txt").toPath()));
		assertEquals("c", Files.readString(new File(workingDir, "copies/c.txt").toPath()));
	}

	@Test
	public void executeJarRunsTheJarWithItsArguments() throws Exception {
		// Main writes its arguments, one per line, to args.txt in the folder after the = of its
		// last argument; it uses only the JDK, so an empty classpath is enough, and the manifest
		// sets the main class.
		AgentTestLab.jar(new File(workingDir, "main.jar"), "", "Main", "public class Main { public static void main(String[] a) throws Exception {"
				+ " java.nio.file.Files.write(java.nio.file.Paths.get(a[a.length - 1].split(\"=\", 2)[1], \"args.txt\"),"
				+ " String.join(\"\\n\", a).getBytes()); } }", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: Main\n");
		// 'two words' stays one argument; the agent then appends name=value arguments, the last of
		// which holds the output folder.
		assertPassed(lab.run("Host_ExecuteJar", Map.of("JarFile", "main.jar", "Arguments", "one 'two words'")));
		String args = Files.readString(new File(outputDir, "args.txt").toPath());
		assertTrue(args, args.startsWith("one\ntwo words\nTestude365DeviceId=") && args.contains("Testude365WorkingDir="));
	}

	@Test
	public void executePythonScriptRunsPython3() throws Exception {
		// Writes the major version digit and the first argument, so Python 3 gives 3ok.
		write("script.py", "import sys\nopen(sys.argv[-1].split('=', 1)[1] + '/py.txt', 'w').write(sys.version[0] + sys.argv[1])\n");
		assertPassed(lab.run("Host_ExecutePythonScript", Map.of("ScriptFile", "script.py", "PythonVersion", "3.x", "Arguments", "ok")));
		assertEquals("3ok", Files.readString(new File(outputDir, "py.txt").toPath()));
	}

	@Test
	public void executeJythonScriptRunsJython() throws Exception {
		// Jython's sys.platform starts with java, so the file holds javaok.
		write("script-jy.py", "import sys\nf = open(sys.argv[-1].split('=', 1)[1] + '/jy.txt', 'w')\nf.write(sys.platform[:4] + sys.argv[1])\nf.close()\n");
		assertPassed(lab.run("Host_ExecuteJythonScript", Map.of("ScriptFile", "script-jy.py", "Arguments", "ok")));
		assertEquals("javaok", Files.readString(new File(outputDir, "jy.txt").toPath()));
	}

	/** Threads idling in a scheduled executor's queue. */
	private static long idleScheduledWorkers() {
		// Counts the threads blocked in DelayedWorkQueue.take, which are pool workers waiting for
		// scheduled work.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName()
				.equals("take") && frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"))).count();
	}

	@Test
	public void executeLinuxBashScriptRunsInTheWorkingDirWithItsEnvironment() throws Exception {
		// Baseline count taken before any script runs.
		long idle = idleScheduledWorkers();
		// The script writes its current dir and the device id from its environment to the output
		// folder that the environment names.
		write("script.sh", "echo \"$(pwd) $Testude365DeviceId\" > \"$Testude365OutputDir/sh.txt\"\nexit 0\n");
		assertPassed(lab.run("Host_ExecuteLinuxBashScript", Map.of("ScriptFile", "script.sh")));
		// The canonical path is expected because pwd gives the resolved directory.
		assertEquals(workingDir.getCanonicalPath() + " " + lab.device.serial(),
				Files.readString(new File(outputDir, "sh.txt").toPath()).trim());
		write("fail.sh", "exit 3\n");
		JsonNode failed = lab.run("Host_ExecuteLinuxBashScript", Map.of("ScriptFile", "fail.sh"));
		// Exit code 3 is reported in hex with four digits.
		assertEquals("Script exits with 0x0003.", failed.path("Message").asText());
		// the thread that waited for each script ends with it
		AgentTestLab.await(10, "the scripts' waiting threads to end", () -> idleScheduledWorkers() <= idle ? "" : null);
	}

	@Test
	public void badTasksAreRefused() throws Exception {
		JsonNode missing = lab.run("Host_ExecuteLinuxBashScript", Map.of());
		assertEquals("Aborted", missing.path("ResultLevel").asText());
		assertEquals("Required parameter 'ScriptFile' is not specified.", missing.path("Message").asText());
		// A missing script file fails the task instead of aborting it.
		JsonNode noScript = lab.run("Host_ExecutePythonScript", Map.of("ScriptFile", "none.py", "PythonVersion", "3.x"));
		assertEquals("Failed", noScript.path("ResultLevel").asText());
		JsonNode unknown = lab.run("Host_Unknown", Map.of());
		assertEquals("Unsupported task type.", unknown.path("Message").asText());
		write("slow.sh", "sleep 5\n");
		// The 0 given to queue makes the 5 s sleep end as Timeout.
		JsonNode timeout = lab.result(lab.queue("Host_ExecuteLinuxBashScript", "job1", 0, Map.of("ScriptFile", "slow.sh")), 120);
		assertEquals("Timeout", timeout.path("ResultLevel").asText());
	}

	@Test
	public void anAbortionCommandAbortsTheRunningTaskOfItsJob() throws Exception {
		// Written into the job-abort folder beside the working dir, since tasks of that job run
		// there.
		write("../job-abort/sleep.sh", "sleep 120\n");
		String deviceId = lab.deviceRecord(lab.device).path("Id").asText();
		// the command's DeviceId as the lab service sends it, and in upper case
		for (String commandDeviceId : new String[] {deviceId, deviceId.toUpperCase()}) {
			String running = lab.queue("Host_ExecuteLinuxBashScript", "job-abort", Map.of("ScriptFile", "sleep.sh"));
			File log = new File(lab.data, "executions/job-abort/output/" + running + "_out.log");
			// The script's output log appears only once the script runs, so the abort hits a
			// running task.
			AgentTestLab.await(60, "the script to start", () -> log.exists() ? "" : null);
			// The abort command is queued with the device id in each form and must pass itself.
			JsonNode command = lab.result(lab.queue(commandDeviceId, "Command_ExecutionAbortion", "job-abort", 10, Map.of()), 120);
			assertPassed(command);
			// The sleeping task must then report Aborted instead of running for its full 120 s.
			assertEquals(commandDeviceId, "Aborted", lab.result(running, 10).path("ResultLevel").asText());
		}
	}
}
