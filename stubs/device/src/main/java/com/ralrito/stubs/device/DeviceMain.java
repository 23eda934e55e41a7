/*
 * Stand-in for an Android device (none exists here): a plain JVM program that speaks the device side of the
 * adb transport protocol, so the real adb server (Debian's package adb) lists it as a device.
 *
 * Usage: java -jar stubs/device/target/device-standin.jar [port] [folder]
 *   port   default 5601; it listens on 127.0.0.1:<port> and then runs `adb connect 127.0.0.1:<port>`
 *          (the adb on PATH, or the path in the environment variable ADB), so its adb serial is 127.0.0.1:<port>;
 *          stopping it runs `adb disconnect 127.0.0.1:<port>`.
 *   folder default ./device-data (below the current directory); device paths such as /sdcard and
 *          /data/local/tmp map below it.
 * It prints each request it receives (shell commands, sync requests, reboot) on stdout.
 */
package com.ralrito.stubs.device;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DeviceMain {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5601;
		Path folder = Paths.get(args.length > 1 ? args[1] : "device-data").toAbsolutePath().normalize();
		Device device = new Device(port, folder);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Stand-in device listening on 127.0.0.1:" + port + ", folder " + folder);
		new Thread(() -> adb("connect", port)).start();
		// Stopping the stand-in unplugs it: the adb server drops it at once instead of keeping it offline.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> adb("disconnect", port)));
		while (true) {
			Socket socket = server.accept();
			new Thread(new AdbConnection(socket, device)).start();
		}
	}

	private static void adb(String command, int port) {
		String adb = System.getenv("ADB") != null ? System.getenv("ADB") : "adb";
		try {
			Process p = new ProcessBuilder(adb, command, "127.0.0.1:" + port).redirectErrorStream(true).start();
			try (InputStream in = p.getInputStream()) {
				System.out.print(adb + " " + command + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			p.waitFor();
		} catch (Exception e) {
			System.out.println(adb + " " + command + " failed: " + e);
		}
	}
}
