/*
 * Starts PCAgentApplication's main in a separate JVM with this test's classpath and checks its
 * exit code, its console output and the single agent record under api/agents. starter writes an
 * auth folder whose applications.properties maps agent-app to agent-secret, then passes the app,
 * data, auth and api folders, version 1.0.0, "0", the application id and the given secret. started
 * consumes output up to "Agent has started.", after which tests act on the running process through
 * stdin, termination or the record file.
 */
package com.ralrito.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the agent as users do, through PCAgentApplication's main in Console mode, on a lab folder.
 */
public class PCAgentApplicationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process start(String secret) throws Exception {
		return starter(secret, tmp.newFolder("app")).start();
	}

	/**
	 * TemporaryFolder.newFolder throws if the folder already exists, so starter can run only once
	 * per test.
	 */
	private ProcessBuilder starter(String secret, File app) throws Exception {
		File auth = tmp.newFolder("auth");
		Files.writeString(new File(auth, "applications.properties").toPath(), "agent-app=agent-secret\n");
		String[] command = { new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), PCAgentApplication.class.getName(), "Console",
				app.getPath(), tmp.newFolder("data").getPath(), "1.0.0", auth.getPath(),
				tmp.newFolder("api").getPath(), "0", "agent-app", secret };
		// Error output is merged into standard output, so waitFor and the tests see both.
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	private static String waitFor(BufferedReader out, String text) throws Exception {
		String line;
		// Lines are consumed as they are read, so a later waitFor on the same reader only searches
		// output after the previous match; null means the process closed its output.
		while ((line = out.readLine()) != null) {
			if (line.contains(text)) {
				return line;
			}
		}
		throw new AssertionError("Output ended before: " + text);
	}

	/** Waits for "Agent has started." and returns the rest of the output. */
	private static BufferedReader started(Process p) throws Exception {
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		waitFor(out, "Agent has started.");
		return out;
	}

	private void assertAgentStatus(String status) throws Exception {
		File[] agents = new File(tmp.getRoot(), "api/agents").listFiles();
		// Exactly one record is expected; a missing api/agents folder makes listFiles return null,
		// and the test fails with NullPointerException.
		assertEquals(1, agents.length);
		String record = Files.readString(agents[0].toPath());
		// Spaces are removed so that both "Status": "Ready" and the compact form match.
		assertTrue(record, record.replace(" ", "").contains("\"Status\":\"" + status + "\""));
	}

	@Test
	public void consoleModeStartsRegistersAndQuits() throws Exception {
		Process p = start("agent-secret");
		BufferedReader out = started(p);
		Writer in = new java.io.OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
		assertAgentStatus("Ready");
		in.write("show\n");
		in.flush();
		waitFor(out, "Application is in console mode.");
		in.write("quit\n");
		in.flush();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertAgentStatus("Offline");
	}

	@Test
	public void sigtermStopsTheAgentAndEndsTheProcess() throws Exception {
		Process p = start("agent-secret");
		started(p);
		p.destroy();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertAgentStatus("Offline");
	}

	@Test
	public void deletingTheAgentRecordStopsTheAgentWith55() throws Exception {
		Process p = start("agent-secret");
		started(p);
		new File(tmp.getRoot(), "api/agents").listFiles()[0].delete();
		assertTrue(p.waitFor(180, TimeUnit.SECONDS));
		assertEquals(55, p.exitValue());
	}

	@Test
	public void anAdbPortHeldByAnotherProgramIsReportedWithinMinutes() throws Exception {
		try (ServerSocket held = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				while (true) {
					try {
						// Every connection is accepted and closed at once, so the port is taken
						// but never answers; closing held at the end of the try makes accept
						// throw, which ends the thread.
						held.accept().close();
					} catch (Exception e) {
						return;
					}
				}
			}).start();
			ProcessBuilder builder = starter("agent-secret", new File("../stubs/app").getAbsoluteFile());
			builder.environment().put("ANDROID_ADB_SERVER_PORT", String.valueOf(held.getLocalPort()));
			Process p = builder.start();
			// If the expected message never comes, the process is killed after 150 seconds, its
			// output ends and waitFor fails instead of hanging.
			CompletableFuture.delayedExecutor(150, TimeUnit.SECONDS).execute(p::destroy);
			try {
				waitFor(new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)),
						"Please check if any program is using port");
			} finally {
				p.destroy();
			}
		}
	}

	@Test
	public void aWrongSecretExitsWithFive() throws Exception {
		Process p = start("wrong");
		// readAllBytes returns only once the process closes its output, normally on exit, so
		// everything printed is captured before the exit code is checked.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(5, p.exitValue());
		assertTrue(output, output.contains(Resources.getString("MSG_TIP_INCORRECT_CREDENTIALS")));
	}
}
