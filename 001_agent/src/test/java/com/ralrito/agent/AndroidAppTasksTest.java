package com.ralrito.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ralrito.agent.AgentTestLab.assertPassed;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

public class AndroidAppTasksTest {

	private final AgentTestLab lab;

	public AndroidAppTasksTest() throws Exception {
		lab = AgentTestLab.get();
		lab.workingDir().mkdirs();
	}

	/** A stand-in APK in the job's working dir with one activity. */
	private File apk(String pkg) throws Exception {
		return AgentTestLab.apk(new File(lab.workingDir(), pkg + ".apk"), pkg, ".MainActivity");
	}

	private JsonNode install(String pkg) throws Exception {
		return lab.run("Android_InstallApk", Map.of("ApkFile", apk(pkg).getName(), "Reinstall", "true"));
	}

	/** The device's third-party package list, asked through adb. */
	private String packages() throws Exception {
		return lab.adb("shell", "pm list packages -3");
	}

	@Test
	public void installApk() throws Exception {
		JsonNode result = install("com.example.install");
		assertPassed(result);
		assertEquals(1, result.path("PassCount").asInt());
		assertTrue(packages().contains("package:com.example.install\n"));
	}

	@Test
	public void aFileThatIsNotAnApkIsNotInstalled() throws Exception {
		Files.writeString(new File(lab.workingDir(), "notes.apk").toPath(), "not an apk");
		JsonNode result = lab.run("Android_InstallApk", Map.of("ApkFile", "notes.apk"));
		assertEquals("Failed", result.path("ResultLevel").asText());
		assertEquals(-1, result.path("ErrorCode").asInt());
		assertTrue(result.path("Message").asText(), result.path("Message").asText().endsWith("Reason: INSTALL_PARSE_FAILED_NOT_APK"));
	}

	@Test
	public void unInstallApk() throws Exception {
		assertPassed(install("com.example.uninstall"));
		assertPassed(lab.run("Android_UnInstallApk", Map.of("PackageName", "com.example.uninstall")));
		assertFalse(packages().contains("package:com.example.uninstall\n"));
	}

	@Test
	public void clearThirdPartyPackages() throws Exception {
		assertPassed(install("com.example.clear1"));
		assertPassed(install("com.example.clear2"));
		assertPassed(lab.run("Android_ClearThirdPartyPackages", Map.of()));
		assertEquals("", packages());
	}

	@Test
	public void startActivity() throws Exception {
		assertPassed(install("com.example.start"));
		assertPassed(lab.run("Android_StartActivity", Map.of("PackageName", "com.example.start", "Activity", ".MainActivity")));
		File out = new File(lab.workingDir(), "output");
		assertTrue(Files.readString(new File(out, "startactivity_shelloutput.log").toPath()).contains("cmp=com.example.start/.MainActivity"));
		assertTrue(Files.readString(new File(out, "startactivity_logcat.log").toPath()).contains("ActivityManager:Displayed com.example.start/.MainActivity"));
	}

	@Test
	public void batchInstallRemoteApk() throws Exception {
		String apps = "";
		for (String pkg : new String[] { "com.example.batch1", "com.example.batch2" }) {
			File remote = new File(lab.root, pkg + ".apk");
			Files.move(apk(pkg).toPath(), remote.toPath());
			apps += (apps.isEmpty() ? "" : ",") + "{\"name\":\"" + pkg + "\",\"package\":\"" + pkg + "\",\"url\":\"" + remote.toURI() + "\",\"index\":1}";
		}
		JsonNode result = lab.run("Android_BatchInstallRemoteApk", Map.of("AppList", "[{\"name\":\"Store\",\"apps\":[" + apps + "]}]"));
		assertPassed(result);
		assertEquals(2, result.path("PassCount").asInt());
		JsonNode details = lab.read(lab.file("results/" + result.path("DeviceTaskId").asText() + "-details.json"));
		assertEquals(2, details.size());
		for (JsonNode detail : details) {
			assertEquals("Passed", detail.path("Result").asText());
			assertTrue(detail.path("Message").asText().startsWith("Group:Store, App:com.example.batch"));
		}
		assertTrue(packages().contains("package:com.example.batch1\npackage:com.example.batch2\n"));
	}

	@Test
	public void batchInstallRemoteApkAbortsOnAnAppListFileWithoutAList() throws Exception {
		Files.writeString(new File(lab.workingDir(), "apps.txt").toPath(), "no apps yet");
		JsonNode result = lab.run("Android_BatchInstallRemoteApk", Map.of("AppListFile", "apps.txt"));
		assertEquals(result.toString(), "Aborted", result.path("ResultLevel").asText());
		assertEquals("Unable to parse the app list.", result.path("Message").asText());
	}

	@Test
	public void batchInstallRemoteApkAbortedDuringADownloadEndsCancelled() throws Exception {
		CountDownLatch asked = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			asked.countDown();
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 600; i++) { // 1 KB every 100 ms
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(100);
				}
			} catch (Exception e) {
				// the agent stopped reading
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.apk";
			String id = lab.queue("Android_BatchInstallRemoteApk", "job1", Map.of("AppList",
					"[{\"name\":\"Store\",\"apps\":[{\"name\":\"slow\",\"package\":\"com.example.slow\",\"url\":\"" + url + "\"}]}]"));
			assertTrue(asked.await(60, TimeUnit.SECONDS));
			lab.run("Android_UnInstallApk", Map.of("PackageName", "com.example.slow")); // aborts the running task
			assertEquals("Aborted", lab.result(id, 10).path("ResultLevel").asText());
			lab.awaitMessage(lab.agent, 30, "has been cancelled. (TaskId=" + id + ")");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void executeJarReachesTheDeviceThroughTheAdbItIsGiven() throws Exception {
		AgentTestLab.jar(new File(lab.workingDir(), "model.jar"), "", "Model", "public class Model { public static void main(String[] a) throws Exception {\n"
				+ " java.util.Map<String, String> m = new java.util.HashMap<>();\n"
				+ " for (String s : a) m.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));\n"
				+ " Process p = new ProcessBuilder(m.get(\"Testude365ADBLocation\") + \"/adb\", \"-s\", m.get(\"Testude365SerialNumber\"),"
				+ " \"shell\", \"getprop ro.product.model\").redirectErrorStream(true).start();\n"
				+ " String out = new String(p.getInputStream().readAllBytes()).trim();\n"
				+ " System.out.println(out);\n System.exit(out.equals(m.get(\"Model\")) ? 0 : 3); } }\n",
				"META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: Model\n");
		JsonNode result = lab.run("Android_ExecuteJar", Map.of("JarFile", "model.jar", "Arguments", "Model=StandIn-Phone"));
		assertPassed(result);
		String id = result.path("DeviceTaskId").asText();
		assertEquals("StandIn-Phone", Files.readString(new File(lab.workingDir(), "output/" + id + "_out.log").toPath()).trim());
	}
}
