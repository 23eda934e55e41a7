/*
 * Stand-in for an Android device (none exists here): the device's state. Its properties (getprop), boot
 * state (a reboot restarts the uptime; sys.boot_completed is 0 and init.svc.bootanim running for 3 s after
 * it; key=value lines in its folder's system/build.prop replace properties, e.g. ro.build.version.release=10),
 * screen state, IMEI and Wi-Fi MAC (both derived from the port), and its file system: device paths map
 * below its folder (relative paths from the device root); /proc/meminfo, /proc/uptime and /proc/bootprof (with
 * a BOOT_Animation:END line at the milliseconds the last boot took) are generated. Also the installed packages
 * (listed in data/system/packages.list, each at /data/app/<pkg>/base.apk), the activity stack (short
 * components pkg/.Act, the front one last), the Wi-Fi and Bluetooth state the utility apps set, and the
 * logcat buffer (entries in `logcat -v long` form; a reboot clears it and the activity stack).
 */
package com.ralrito.stubs.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Device {
	static final String MODEL = "StandIn-Phone", PRODUCT = "standin_phone";

	final int port;
	final Path root;
	final String imei, mac, ip = "10.0.2.15";
	volatile boolean screenOn = true, wifiOn = true, btOn;
	volatile String ssid;
	volatile int boots, bootMs = 3000;
	private volatile long bootNanos = System.nanoTime(), bootedNanos = bootNanos;
	final Map<String, Apk> packages = new ConcurrentSkipListMap<>();
	private final List<String> stack = new ArrayList<>();
	private final List<String> log = new ArrayList<>();
	private long logBase;

	Device(int port, Path root) throws IOException {
		this.port = port;
		this.root = root;
		Files.createDirectories(root.resolve("sdcard"));
		Files.createDirectories(root.resolve("data/local/tmp"));
		imei = luhn(String.format("3569380%07d", port));
		mac = String.format("02:00:00:aa:%02x:%02x", (port >> 8) & 0xff, port & 0xff);
		Path list = root.resolve("data/system/packages.list");
		for (String pkg : Files.exists(list) ? Files.readAllLines(list) : List.<String>of()) {
			Apk apk = Apk.read(file("/data/app/" + pkg + "/base.apk"));
			if (apk != null)
				packages.put(pkg, apk);
		}
	}

	private static String luhn(String digits) {
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			if (i % 2 == 0)
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			sum += d;
		}
		return digits + (10 - sum % 10) % 10;
	}

	String banner() {
		return "device::ro.product.name=" + PRODUCT + ";ro.product.model=" + MODEL + ";ro.product.device=" + PRODUCT + ";";
	}

	boolean booted() {
		return System.nanoTime() - bootedNanos >= 0;
	}

	synchronized void reboot() {
		bootMs = 3000 + (int) (Math.random() * 1500);
		bootNanos = System.nanoTime();
		bootedNanos = bootNanos + bootMs * 1_000_000L;
		boots++;
		screenOn = true;
		stack.clear();
		logBase += log.size();
		log.clear();
	}

	/** A stable process id for a package. */
	static int pid(String pkg) {
		return 2000 + Math.floorMod(pkg.hashCode(), 28000);
	}

	synchronized void log(char level, String tag, int pid, String message) {
		String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date());
		log.add(String.format("[ %s %5d:%5d %c/%-8s ]\n%s\n\n", time, pid, pid, level, tag, message));
		if (log.size() > 5000) {
			log.remove(0);
			logBase++;
		}
		notifyAll();
	}

	/** The log entries from number next[0] on, waiting up to ms for one; next[0] moves past them. */
	synchronized List<String> awaitLog(long[] next, long ms) throws InterruptedException {
		if (logBase + log.size() <= next[0])
			wait(ms);
		List<String> entries = new ArrayList<>(log.subList((int) Math.max(0, Math.min(log.size(), next[0] - logBase)), log.size()));
		next[0] = logBase + log.size();
		return entries;
	}

	synchronized String front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Brings a component to the front; one already in the stack gets the ones above it closed. */
	synchronized void toFront(String component) {
		int i = stack.indexOf(component);
		if (i >= 0)
			stack.subList(i + 1, stack.size()).clear();
		else
			stack.add(component);
	}

	synchronized void back() {
		if (!stack.isEmpty())
			stack.remove(stack.size() - 1);
	}

	synchronized void home() {
		stack.clear();
	}

	synchronized void forceStop(String pkg) {
		stack.removeIf(c -> c.startsWith(pkg + "/"));
	}

	synchronized List<String> running() {
		return stack.stream().map(c -> c.substring(0, c.indexOf('/'))).distinct().collect(Collectors.toList());
	}

	void install(Path apkFile, String pkg) throws IOException {
		Path dest = file("/data/app/" + pkg + "/base.apk");
		Files.createDirectories(dest.getParent());
		if (!apkFile.equals(dest))
			Files.copy(apkFile, dest, StandardCopyOption.REPLACE_EXISTING);
		forceStop(pkg);
		packages.put(pkg, Apk.read(dest));
		savePackages();
	}

	boolean uninstall(String pkg) throws IOException {
		if (packages.remove(pkg) == null)
			return false;
		forceStop(pkg);
		delete(file("/data/app/" + pkg));
		delete(file("/data/data/" + pkg));
		savePackages();
		return true;
	}

	private void savePackages() throws IOException {
		Files.createDirectories(root.resolve("data/system"));
		Files.write(root.resolve("data/system/packages.list"), packages.keySet());
	}

	/** Deletes a file or a folder tree (never the device root). */
	void delete(Path f) throws IOException {
		if (!Files.exists(f) || f.equals(root))
			return;
		try (Stream<Path> all = Files.walk(f)) {
			for (Path p : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
				Files.delete(p);
		}
	}

	double uptime() {
		return (System.nanoTime() - bootNanos) / 1e9;
	}

	Map<String, String> props() {
		Map<String, String> p = new TreeMap<>();
		p.put("dhcp.wlan0.ipaddress", ip);
		p.put("init.svc.bootanim", booted() ? "stopped" : "running");
		p.put("persist.sys.locale", "en-US");
		p.put("persist.sys.timezone", java.util.TimeZone.getDefault().getID());
		p.put("ro.board.platform", "standin");
		p.put("ro.build.id", "PQ3A.190801.002");
		p.put("ro.build.type", "user");
		p.put("ro.build.version.release", "9");
		p.put("ro.build.version.sdk", "28");
		p.put("ro.hardware", "standin");
		p.put("ro.product.board", "standin");
		p.put("ro.product.brand", "standin");
		p.put("ro.product.cpu.abi", "armeabi-v7a");
		p.put("ro.product.cpu.abi2", "armeabi");
		p.put("ro.product.device", PRODUCT);
		p.put("ro.product.locale.language", "en");
		p.put("ro.product.locale.region", "US");
		p.put("ro.product.manufacturer", "StandIn");
		p.put("ro.product.model", MODEL);
		p.put("ro.product.name", PRODUCT);
		p.put("ro.serialno", "STANDIN" + port);
		p.put("ro.sf.lcd_density", "420");
		p.put("sys.boot_completed", booted() ? "1" : "0");
		try { // key=value lines of the folder's system/build.prop replace the defaults
			for (String line : Files.readAllLines(root.resolve("system/build.prop")))
				if (line.indexOf('=') > 0 && !line.startsWith("#"))
					p.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
		} catch (IOException e) {
			// no build.prop: the defaults
		}
		return p;
	}

	/** The host file of a device path; relative paths start at the device root. */
	Path file(String path) {
		Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
		return p.startsWith(root) ? p : root;
	}

	/** A file's content; /proc/meminfo and /proc/uptime are generated. */
	byte[] read(String path) throws IOException {
		String p = file(path).equals(root) ? "/" : "/" + root.relativize(file(path)).toString().replace('\\', '/');
		if (p.equals("/proc/meminfo"))
			return ("MemTotal:        3891532 kB\nMemFree:         1523496 kB\nMemAvailable:    2404580 kB\n"
					+ "Buffers:           81920 kB\nCached:           996352 kB\n").getBytes(StandardCharsets.UTF_8);
		if (p.equals("/proc/bootprof"))
			return String.format(Locale.ROOT, "----------------------------------------\n0\t    BOOT PROF (unit:msec)\n"
					+ "----------------------------------------\n      1213.482331 : preloader_init\n%s"
					+ "----------------------------------------\n", booted() ? String.format(Locale.ROOT,
							"%10d.%06d : 280-SurfaceFlinger : BOOT_Animation:END\n", bootMs, 561692) : "")
					.getBytes(StandardCharsets.UTF_8);
		if (p.equals("/proc/uptime"))
			return String.format(Locale.ROOT, "%.2f %.2f\n", uptime(), uptime() * 3.5).getBytes(StandardCharsets.UTF_8);
		if (!Files.isRegularFile(file(path)))
			throw new NoSuchFileException(path);
		return Files.readAllBytes(file(path));
	}
}
