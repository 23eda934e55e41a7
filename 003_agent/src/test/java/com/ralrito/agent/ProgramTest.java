/*
 * Runs Program's main in a separate JVM and checks exit codes and printed output. It works on a
 * temporary installation folder, which setUp seeds with version 1.0.0, and on a server folder
 * reached through its file: URL. The cases cover 0 for success, 3 when no update is needed, 4 for
 * a version.json missing a field and 160 for too few arguments.
 */
package com.ralrito.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgramTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File installDir;
	private File serverDir;
	private String output;

	/**
	 * Builds a version record; without DownloadUri, or with a field cut out by replace, it becomes
	 * the incomplete store of aStoreWithAMissingFieldIsCorrupted.
	 */
	private static String version(String version, boolean withDownloadUri) {
		return "{\"Version\":\"" + version + "\","
				+ (withDownloadUri ? "\"DownloadUri\":\"agent-" + version + ".zip\"," : "")
				+ "\"EntryPointJar\":\"pc-agent.jar\",\"LocalDirectory\":\"/opt/agent/" + version + "\","
				+ "\"AuthenticationEndpint\":\"/lab/auth\",\"ApiEndpoint\":\"/lab/api\"}";
	}

	@Before
	public void setUp() throws Exception {
		installDir = tmp.newFolder("install");
		serverDir = tmp.newFolder("server");
		Files.writeString(new File(installDir, "version.json").toPath(), version("1.0.0", true));
	}

	private int run(String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = Program.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, which keeps the child from blocking on a full pipe;
		// it is kept in output for the assertions.
		output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor();
	}

	private void publish(String version) throws Exception {
		// latest.json names agent-<version>.zip as its DownloadUri, relative to latest.json, and
		// that zip holds one entry, lib/pc-agent.jar.
		Files.writeString(new File(serverDir, "latest.json").toPath(), version(version, true));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(serverDir, "agent-" + version + ".zip")))) {
			zip.putNextEntry(new ZipEntry("lib/pc-agent.jar"));
			zip.write("agent".getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void getcurrentPrintsTheInstalledVersion() throws Exception {
		assertEquals(0, run("getcurrent", installDir.getPath()));
		assertTrue(output, output.contains("Version: 1.0.0"));
	}

	@Test
	public void updateInstallsANewerVersionAndThenNeedsNone() throws Exception {
		publish("1.1.0");
		// File.toURI of an existing folder ends with "/".
		String server = serverDir.toURI().toString();
		assertEquals(0, run("update", installDir.getPath(), server));
		assertTrue(new File(installDir, "1.1.0/lib/pc-agent.jar").isFile());
		assertEquals(0, run("getcurrent", installDir.getPath()));
		assertTrue(output, output.contains("Version: 1.1.0"));
		// With 1.1.0 now installed and still the latest, a second update finds nothing newer and
		// exits with 3.
		assertEquals(3, run("update", installDir.getPath(), server));
		assertTrue(output, output.contains("No update needed"));
	}

	@Test
	public void updateComparesVersionsByNumber() throws Exception {
		Files.writeString(new File(installDir, "version.json").toPath(), version("1.9.0", true));
		// As text "1.10.0" sorts before "1.9.0" because '1' < '9'; compared by number 10 > 9, so
		// an update is expected.
		publish("1.10.0");
		assertEquals(output, 0, run("update", installDir.getPath(), serverDir.toURI().toString()));
		assertTrue(new File(installDir, "1.10.0/lib/pc-agent.jar").isFile());
	}

	@Test
	public void aStoreWithAMissingFieldIsCorrupted() throws Exception {
		Files.writeString(new File(installDir, "version.json").toPath(), version("1.0.0", false));
		assertEquals(4, run("getcurrent", installDir.getPath()));
		Files.writeString(new File(installDir, "version.json").toPath(),
				version("1.0.0", true).replace("\"EntryPointJar\":\"pc-agent.jar\",", ""));
		assertEquals(output, 4, run("getcurrent", installDir.getPath()));
	}

	@Test
	public void tooFewArgumentsPrintTheUsage() throws Exception {
		// getcurrent without the installation folder is too few arguments: exit 160 and the usage
		// text.
		assertEquals(160, run("getcurrent"));
		assertTrue(output, output.contains("Usage:"));
	}
}
