package com.ralrito.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralrito.client.ConnectionContext;

/**
 * One agent per test JVM (ddmlib's bridge starts once per JVM), joined as the program joins it
 * (AgentFactory, init, startAsync), on a temporary lab folder, with a stand-in device started as
 * its own process. Tasks are queued in the lab folder and their result files read back.
 */
public class AgentTestLab {

	public static final ObjectMapper JSON = new ObjectMapper();
	private static AgentTestLab sLab;

	public final File root;
	public final File api;
	public final File app = new File("../stubs/app").getAbsoluteFile();
	public final File data;
	public final IAgent agent;
	public final Device device;

	/** A stand-in device process with its own folder. */
	public static class Device {
		public final int port;
		public final File folder;
		public Process process;

		Device(File folder) throws Exception {
			try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
				port = s.getLocalPort();
			}
			this.folder = folder;
			folder.mkdirs();
		}

		public String serial() {
			return "127.0.0.1:" + port;
		}

		public Device start() throws Exception {
			process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), "com.ralrito.stubs.device.DeviceMain",
					String.valueOf(port), folder.getPath())
					.redirectErrorStream(true).redirectOutput(new File(folder.getParentFile(), "device-" + port + ".log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			return this;
		}

		public void stop() throws Exception {
			process.destroy();
			process.waitFor();
		}
	}

	public static synchronized AgentTestLab get() throws Exception {
		if (sLab == null) {
			sLab = new AgentTestLab();
		}
		return sLab;
	}

	private AgentTestLab() throws Exception {
		root = Files.createTempDirectory("agent-lab").toFile();
		File auth = new File(root, "auth");
		auth.mkdirs();
		Files.writeString(new File(auth, "applications.properties").toPath(), "agent-app=agent-secret\n");
		api = new File(root, "api");
		api.mkdirs();
		data = new File(root, "data");
		device = new Device(new File(root, "device"));
		File customId = new File(device.folder, "data/local/tmp/ralrito_customid.json");
		customId.getParentFile().mkdirs();
		Files.writeString(customId.toPath(), "{\"hardware_id\":\"custom-1\",\"hardware_name\":\"Lab Phone 1\"}");
		// The adb server is up before the device's adb connect and the agent's bridge reach for it;
		// two clients starting it at once leave the bridge unstarted.
		adb("start-server");
		device.start();
		ConnectionContext.init(auth.getPath(), api.getPath());
		agent = AgentFactory.createAgent(app.getPath(), data.getPath(), "1.0.0");
		agent.init(null, null, "agent-app", "agent-secret");
		agent.startAsync();
	}

	public File file(String path) {
		return new File(api, path);
	}

	public JsonNode read(File file) throws Exception {
		return JSON.readTree(file);
	}

	/** Waits until the supplier gives non-null, or fails after the given seconds. */
	public static <T> T await(int seconds, String what, Supplier<T> supplier) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			T value = supplier.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	/** Waits until the given agent's message log holds the text, or fails after the given seconds. */
	public void awaitMessage(IAgent a, int seconds, String text) throws Exception {
		File messages = file("messages/" + a.getAgentInfo().getId() + ".log");
		await(seconds, "message '" + text + "'", () -> {
			try {
				return Files.readString(messages.toPath()).contains(text) ? "" : null;
			} catch (Exception e) {
				return null;
			}
		});
	}

	/** The device record of the given stand-in once it is registered and Ready. */
	public JsonNode deviceRecord(Device d) throws Exception {
		return await(90, "device " + d.serial() + " Ready", () -> {
			File[] records = file("devices").listFiles();
			for (File f : records == null ? new File[0] : records) {
				try {
					JsonNode n = read(f);
					if (d.serial().equalsIgnoreCase(n.path("HardwareId").asText()) && "Ready".equals(n.path("Status").asText())) {
						return n;
					}
				} catch (Exception e) {
					// being written
				}
			}
			return null;
		});
	}

	/** Queues a task of the given type for the lab's device and returns its id. */
	public String queue(String type, String jobId, Map<String, String> parameters) throws Exception {
		return queue(type, jobId, 10, parameters);
	}

	public String queue(String type, String jobId, int timeoutMinutes, Map<String, String> parameters) throws Exception {
		return queue(device, type, jobId, timeoutMinutes, parameters);
	}

	/** Queues a task of the given type for the given stand-in device and returns its id. */
	public String queue(Device d, String type, String jobId, int timeoutMinutes, Map<String, String> parameters) throws Exception {
		return queue(deviceRecord(d).path("Id").asText(), type, jobId, timeoutMinutes, parameters);
	}

	/** Queues a task whose DeviceId is the given spelling of a device's id (the lab keeps its tasks under the lower-case id). */
	public String queue(String deviceId, String type, String jobId, int timeoutMinutes, Map<String, String> parameters) throws Exception {
		ObjectNode task = JSON.createObjectNode();
		String id = UUID.randomUUID().toString();
		task.put("Id", id).put("Name", type).put("DeviceId", deviceId).put("SubscriptionId", "agent-app")
				.put("JobExecutionId", jobId).put("JobTaskExecutionId", id).put("TaskTypeId", type).put("Timeout", timeoutMinutes);
		ArrayNode params = task.putArray("Parameters");
		parameters.forEach((k, v) -> params.addObject().put("ParameterName", k).put("ParameterValue", v));
		File dir = file("tasks/" + deviceId.toLowerCase());
		dir.mkdirs();
		File tmp = new File(dir, "." + id);
		JSON.writeValue(tmp, task);
		assertTrue(tmp.renameTo(new File(dir, System.currentTimeMillis() + "-" + id + ".json")));
		return id;
	}

	public JsonNode result(String taskId, int seconds) throws Exception {
		File f = file("results/" + taskId + ".json");
		return await(seconds, "result of " + taskId, () -> {
			try {
				return f.isFile() ? read(f) : null;
			} catch (Exception e) {
				return null;
			}
		});
	}

	/** Queues a task and waits for its result. */
	public JsonNode run(String type, Map<String, String> parameters) throws Exception {
		return result(queue(type, "job1", parameters), 300);
	}

	/** The working dir of job1's tasks. */
	public File workingDir() {
		return new File(data, "executions/job1");
	}

	/** Asserts the result's level is Passed. */
	public static void assertPassed(JsonNode result) {
		assertEquals(result.toString(), "Passed", result.path("ResultLevel").asText());
	}

	/** Runs the application folder's adb for the lab's device and gives its output; it must exit 0. */
	public String adb(String... args) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(new File(app, "tools/android/platform-tools/adb").getPath(), "-s", device.serial());
		pb.command().addAll(List.of(args));
		Process p = pb.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/** A stand-in APK: a zip holding a plain-text manifest of the package with the given activities. */
	public static File apk(File apk, String pkg, String... activities) throws Exception {
		StringBuilder manifest = new StringBuilder("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ pkg + "\"><application>");
		for (String activity : activities) {
			manifest.append("<activity android:name=\"").append(activity).append("\"/>");
		}
		jar(apk, "", "AndroidManifest.xml", manifest.append("</application></manifest>").toString());
		return apk;
	}

	/**
	 * Compiles the given class name and source pairs against the class path into a jar; a name ending in .xml, or
	 * one under META-INF/, is stored as it is.
	 */
	public static void jar(File jar, String classPath, String... sources) throws Exception {
		Path src = Files.createTempDirectory("unit-src");
		List<String> args = new ArrayList<>(List.of("-cp", classPath, "-d", src.toString()));
		for (int i = 0; i < sources.length; i += 2) {
			boolean asIs = sources[i].endsWith(".xml") || sources[i].startsWith("META-INF/");
			Path file = src.resolve(asIs ? sources[i] : sources[i].replace('.', '/') + ".java");
			Files.createDirectories(file.getParent());
			Files.writeString(file, sources[i + 1]);
			if (!asIs) {
				args.add(file.toString());
			}
		}
		if (args.size() > 4) {
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		}
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files.filter(p -> !p.toString().endsWith(".java") && Files.isRegularFile(p))::iterator) {
				out.putNextEntry(new JarEntry(src.relativize(p).toString().replace(File.separatorChar, '/')));
				Files.copy(p, out);
			}
		}
	}
}
