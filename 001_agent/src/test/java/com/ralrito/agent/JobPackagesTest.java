/*
 * Tests job package setup, package installation and log upload against one azurite blob emulator
 * that the class starts once and shares through static fields. startAzurite reserves a free port,
 * launches azurite-blob with storage in a temporary folder, waits until the port accepts
 * connections and opens a "packages" container, and stopAzurite ends the process after all tests.
 * Each test uploads blobs and writes package records with addPackage, runs an agent command
 * through AgentTestLab.run with params, and checks the returned ResultLevel and the files left
 * behind. Blob URLs handed to the agent are either plain, for the public container, or signed by
 * signed().
 */
package com.ralrito.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.SharedAccessBlobPermissions;
import com.microsoft.azure.storage.blob.SharedAccessBlobPolicy;

/** Job packages and logs through azurite (npm), started here on a free loopback port. */
public class JobPackagesTest {

	/**
	 * Account key of devstoreaccount1 in the connection string below; it also signs the shared
	 * access signatures that signed() builds.
	 */
	private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
	private static Process azurite;
	private static CloudBlobContainer container;

	@BeforeClass
	public static void startAzurite() throws Exception {
		int port;
		// Port 0 lets the system pick a free port, and the socket is closed at once so that
		// azurite can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File dir = Files.createTempDirectory("azurite").toFile();
		// Everything azurite prints goes to azurite.log in its data folder, so no pipe of this JVM
		// fills up or has to be read.
		azurite = new ProcessBuilder("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port),
				"--location", dir.getPath(), "--silent", "--skipApiVersionCheck", "--loose", "--disableTelemetry")
				.redirectErrorStream(true).redirectOutput(new File(dir, "azurite.log")).start();
		// The probe returns "" once a TCP connection to the port succeeds and null while
		// connecting fails, so only a listening azurite ends the wait.
		AgentTestLab.await(60, "azurite on port " + port, () -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return "";
			} catch (Exception e) {
				return null;
			}
		});
		container = CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;AccountKey=" + KEY
				+ ";BlobEndpoint=http://127.0.0.1:" + port + "/devstoreaccount1").createCloudBlobClient().getContainerReference("packages");
		// BLOB public access lets the agent read a package by the plain blob URL that addPackage
		// stores as AccessString, with no signature.
		container.createIfNotExists(BlobContainerPublicAccessType.BLOB, null, null);
	}

	@AfterClass
	public static void stopAzurite() throws Exception {
		azurite.destroy();
		azurite.waitFor();
	}

	/** Uploads a blob and writes its package record; returns the package id. */
	private static String addPackage(AgentTestLab lab, String name, String fileName, boolean compressed, byte[] data) throws Exception {
		String id = UUID.randomUUID().toString();
		// The blob name is the id plus ".zip" or ".bin", the same names the first test uses to
		// delete the blobs between its runs.
		CloudBlockBlob blob = container.getBlockBlobReference(id + (compressed ? ".zip" : ".bin"));
		blob.uploadFromByteArray(data, 0, data.length);
		lab.file("packages").mkdirs();
		AgentTestLab.JSON.writeValue(lab.file("packages/" + id + ".json"), AgentTestLab.JSON.createObjectNode().put("Id", id)
				.put("Name", name).put("FileName", fileName).put("SubscriptionId", "agent-app").put("Compressed", compressed)
				.put("Shared", true).put("AccessString", blob.getUri().toString()));
		return id;
	}

	/** The blob's URL with a shared access signature of the given permissions, valid for an hour. */
	private static String signed(CloudBlockBlob blob, SharedAccessBlobPermissions... permissions) throws Exception {
		SharedAccessBlobPolicy policy = new SharedAccessBlobPolicy();
		// At least one permission must be given, because EnumSet.copyOf of an empty list throws
		// IllegalArgumentException.
		policy.setPermissions(EnumSet.copyOf(Arrays.asList(permissions)));
		policy.setSharedAccessExpiryTime(new Date(System.currentTimeMillis() + 3600_000L));
		return blob.getUri() + "?" + blob.generateSharedAccessSignature(policy, null);
	}

	private static Map<String, String> params(String... nameValues) {
		Map<String, String> map = new HashMap<>();
		// Arguments are name, value pairs: an odd count throws ArrayIndexOutOfBoundsException on
		// the missing value, and a repeated name keeps its last value.
		for (int i = 0; i < nameValues.length; i += 2) {
			map.put(nameValues[i], nameValues[i + 1]);
		}
		return map;
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	@Test
	public void jobSetupCopiesPackagesAndTakesThemFromTheCacheTheSecondTime() throws Exception {
		AgentTestLab lab = AgentTestLab.get();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("pkgdir/lib/a.txt"));
			zip.write("alpha".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("pkgdir/b.txt"));
			zip.write("beta".getBytes(StandardCharsets.UTF_8));
		}
		String zipped = addPackage(lab, "zipped", null, true, bytes.toByteArray());
		String plain = addPackage(lab, "plain", "tool.txt", false, "tool".getBytes(StandardCharsets.UTF_8));
		// The job's package list names both packages by id: "zipped" has no FileName and is
		// expected unpacked with its entry paths, so a.txt lands in pkgdir/lib, while "plain" is
		// expected copied as tool.txt.
		String packages = "[{\"Id\":\"" + zipped + "\",\"Name\":\"zipped\",\"Version\":\"1.0\",\"SubscriptionId\":\"agent-app\",\"Compressed\":true},"
				+ "{\"Id\":\"" + plain + "\",\"Name\":\"plain\",\"FileName\":\"tool.txt\",\"SubscriptionId\":\"agent-app\",\"Compressed\":false}]";
		File wd = lab.workingDir();
		// The first pass fills the agent's cache; because each pass also deletes its output files,
		// the second pass's asserts only see files written again by that run.
		for (int run = 0; run < 2; run++) {
			JsonNode result = lab.run("Command_JobSetup", params("JobPackages", packages));
			assertEquals(result.toString(), "Passed", result.path("ResultLevel").asText());
			assertEquals("alpha", read(new File(wd, "pkgdir/lib/a.txt")));
			assertEquals("beta", read(new File(wd, "pkgdir/b.txt")));
			assertEquals("tool", read(new File(wd, "tool.txt")));
			// the second job has no blobs to download from: only the cache can serve it
			FileUtils.deleteDirectory(new File(wd, "pkgdir"));
			Files.delete(new File(wd, "tool.txt").toPath());
			container.getBlockBlobReference(zipped + ".zip").deleteIfExists();
			container.getBlockBlobReference(plain + ".bin").deleteIfExists();
		}
	}

	@Test
	public void installPackageGetsTheSharedPackageByName() throws Exception {
		AgentTestLab lab = AgentTestLab.get();
		String name = "shared-" + UUID.randomUUID();
		String id = addPackage(lab, name, "shared.txt", false, "shared".getBytes(StandardCharsets.UTF_8));
		// The version " 2.0 " carries spaces, yet the marker checked below is
		// packages/<id>/2.0/.done in the data folder, so the test expects the agent to trim it.
		JsonNode result = lab.run("Host_InstallPackage", params("PackageName", name, "PackageVersion", " 2.0 "));
		assertEquals(result.toString(), "Passed", result.path("ResultLevel").asText());
		assertEquals("shared", read(new File(lab.workingDir(), "shared.txt")));
		assertTrue(new File(lab.data, "packages/" + id + "/2.0/.done").isFile());

		result = lab.run("Host_InstallPackage", params("PackageName", "no-such-package", "PackageVersion", "1"));
		assertEquals("Failed", result.path("ResultLevel").asText());
		assertEquals("Package does not exist. PackageName='no-such-package'", result.path("Message").asText());
	}

	@Test
	public void aPrivatePackageIsDownloadedThroughItsSignedAccessString() throws Exception {
		AgentTestLab lab = AgentTestLab.get();
		String name = "signed-" + UUID.randomUUID();
		// The record first points at an empty public blob; its AccessString is replaced below, so
		// the text "signed" can only arrive through the signed URL.
		String id = addPackage(lab, name, "signed.txt", false, new byte[0]);
		// the package's blob in a container without public access, opened by the signature in the query; its URL is
		// escaped (%20 for the space in its name, %2B, %2F or %3D in the signature) and must be used as it is
		CloudBlobContainer closed = container.getServiceClient().getContainerReference("closed");
		closed.createIfNotExists();
		CloudBlockBlob blob = closed.getBlockBlobReference("signed " + id);
		blob.uploadText("signed");
		File record = lab.file("packages/" + id + ".json");
		// The record is read back, only AccessString is changed, and the same file is written
		// over; the signature grants READ only.
		AgentTestLab.JSON.writeValue(record, ((ObjectNode) lab.read(record)).put("AccessString", signed(blob, SharedAccessBlobPermissions.READ)));
		JsonNode result = lab.run("Host_InstallPackage", params("PackageName", name, "PackageVersion", "1"));
		assertEquals(result.toString(), "Passed", result.path("ResultLevel").asText());
		assertEquals("signed", read(new File(lab.workingDir(), "signed.txt")));
	}

	@Test
	public void jobCleanupUploadsTheZippedOutputFolder() throws Exception {
		AgentTestLab lab = AgentTestLab.get();
		File out = new File(lab.workingDir(), "output");
		new File(out, "sub").mkdirs();
		Files.writeString(new File(out, "cleanup-log.txt").toPath(), "log");
		Files.writeString(new File(out, "sub/cleanup-b.txt").toPath(), "b");
		CloudBlockBlob blob = container.getBlockBlobReference("logs/" + UUID.randomUUID() + "/output.zip");
		// The signature grants CREATE and WRITE but not READ; the test reads the result back with
		// its own account credentials through blob.download.
		String sas = signed(blob, SharedAccessBlobPermissions.CREATE, SharedAccessBlobPermissions.WRITE);
		JsonNode result = lab.run("Command_JobCleanup", params("LogAccessString", sas));
		assertEquals(result.toString(), "Passed", result.path("ResultLevel").asText());
		// the upload has let go of the archive: no open file of this process is it
		File archive = new File(lab.workingDir(), "output.zip").getCanonicalFile();
		// Each entry of /proc/self/fd is a link to a file this process has open, resolved by
		// getCanonicalFile; the check needs Linux, since elsewhere listFiles gives null and the
		// loop throws.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(archive.equals(fd.getCanonicalFile()));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		blob.download(bytes);
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// Entry names start with "output/": the archive holds the folder itself, with sub kept as
		// a subfolder.
		assertEquals("log", entries.get("output/cleanup-log.txt"));
		assertEquals("b", entries.get("output/sub/cleanup-b.txt"));
	}
}
