/*
 * Adapts one adb-connected Android device, reached through ddmlib's IDevice, to the SmartDevice
 * base. Query methods read system properties or parse shell output from dumpsys, netcfg and /proc,
 * and turn failures into null or a default. Action methods build shell commands, quote their
 * arguments with shellQuote, and wrap ddmlib exceptions in DeviceActionException. Wi-Fi, Bluetooth
 * and screen unlock go through runUtilityApp, which installs a helper APK from the tools directory
 * when needed, launches it with the execution token, and watches logcat for tagged errors during a
 * fixed wait. The uia methods run instrumentation tests and need initializeUiAutomator to have
 * installed the helper and test APKs first.
 */
package com.ralrito.agent.device;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.InstallException;
import com.android.ddmlib.Log;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.SyncException;
import com.android.ddmlib.TimeoutException;
import com.android.ddmlib.logcat.LogCatListener;
import com.android.ddmlib.logcat.LogCatMessage;
import com.android.ddmlib.logcat.LogCatReceiverTask;
import com.ralrito.agent.DeviceConnectionState;
import com.ralrito.agent.extension.AutoExpiringActionRefreshToken;
import com.ralrito.agent.extension.DeviceActionException;
import com.ralrito.agent.extension.ISmartDeviceHardwareIdResolver;
import com.ralrito.agent.extension.ITestExecutionToken;
import com.ralrito.agent.task.GenUtil;
import com.ralrito.client.DeviceCategory;
import com.ralrito.client.OSFamily;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds one IDevice for its whole life; every query and action goes through it, and the threads
 * started by waitForDevice, startKeepingScreenFromLock and startListeningLogCatError use the same
 * handle as the caller.
 */
public class PCHostedAndroidDevice extends SmartDevice {

	/**
	 * Android system property keys read through IDevice.getProperty; an absent property comes back
	 * as null, which the query methods pass on or replace with a default.
	 */
	private static final String PROP_DEVICE_BRAND = "ro.product.brand";
	private static final String PROP_DEVICE_REGION = "ro.product.locale.region";
	private static final String PROP_DEVICE_LANGUAGE = "ro.product.locale.language";
	private static final String PROP_DEVICE_LCD_DENSITY = "ro.sf.lcd_density";
	private static final String PROP_DEVICE_HARDWARE = "ro.hardware";
	private static final String PROP_DEVICE_BOARD_PLATFORM = "ro.board.platform";
	private static final String PROP_NETWORK_WLAN_IPADDRESS = "dhcp.wlan0.ipaddress";
	/**
	 * Device-side scratch directory; captureScreenshot writes the image here, pulls it to the host
	 * and then removes it.
	 */
	private static final String TMP_DIR = "/data/local/tmp";
	private IDevice mDevice;
	/**
	 * Host directory whose utilities subfolder must hold the helper APKs that runUtilityApp and
	 * initializeUiAutomator install; with null, File resolves "utilities" against the working
	 * directory.
	 */
	protected String mAndroidToolsDir = null;

	public IDevice getDevice() {
		return this.mDevice;
	}

	/**
	 * Only stores the handle and tools directory and makes no device call; the resolver is handed
	 * to SmartDevice.
	 */
	public PCHostedAndroidDevice(IDevice device, ISmartDeviceHardwareIdResolver hardwareIdResolver,
			String androidToolsDir) {
		super(hardwareIdResolver);
		this.mDevice = device;
		this.mAndroidToolsDir = androidToolsDir;
	}

	@Override
	protected String queryCustomPropertyJsonString() {
		// Reads the custom-id JSON from the tmp location first and falls back to data/local when
		// that gives no output or the shell's "No such file or directory". Any exception gives null.
		try {
			// The path has no leading slash, so the shell resolves it against its current working
			// directory.
			String cmd = "cat data/local/tmp/ralrito_customid.json";
			CollectingOutputReceiver receiver = new CollectingOutputReceiver();
			mDevice.executeShellCommand(cmd, receiver);
			String propertiesString = receiver.getOutput();

			if (propertiesString == null || propertiesString.isEmpty() || propertiesString.contains("No such file or directory")) {
				receiver = new CollectingOutputReceiver();
				cmd = "cat data/local/ralrito_customid.json";
				mDevice.executeShellCommand(cmd, receiver);
				propertiesString = receiver.getOutput();
			}

			return propertiesString;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected String queryName() {
		// Only emulators report an AVD name; a physical device gets a null name.
		return mDevice.isEmulator() ? mDevice.getAvdName() : null;
	}

	@Override
	protected boolean queryIsVirtual() {
		return mDevice.isEmulator();
	}

	@Override
	protected DeviceCategory queryCategory() {

		return DeviceCategory.Generic;
	}

	@Override
	protected String queryManufacturer() {
		return mDevice.getProperty(IDevice.PROP_DEVICE_MANUFACTURER);
	}

	@Override
	protected String queryModel() {
		return mDevice.getProperty(IDevice.PROP_DEVICE_MODEL);
	}

	@Override
	protected String queryBrand() {
		return mDevice.getProperty(PROP_DEVICE_BRAND);
	}

	@Override
	protected String querySerialNumber() {
		return mDevice.getSerialNumber();
	}

	@Override
	protected String queryImei() {
		// Takes the first line of dumpsys iphonesubinfo that contains "Device ID" and has exactly
		// one '=', e.g. "Device ID = 12345" gives "12345"; lines with a different number of '='
		// are skipped. A literal "null" value, no matching line, or any exception gives null.
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		try {
			mDevice.executeShellCommand("dumpsys iphonesubinfo", receiver);
			String output = receiver.getOutput();
			String imei = null;
			String[] lines = output.split("\n");
			for (String line : lines) {
				if (line.contains("Device ID")) {
					String[] parts = line.split("=");
					if (parts.length == 2) {
						imei = parts[1].trim();
						if (imei.equals("null")) {
							imei = null;
						}
						break;
					}
				}
			}

			return imei;

		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected String queryCPUAbi() {
		return mDevice.getProperty(IDevice.PROP_DEVICE_CPU_ABI);
	}

	@Override
	protected String queryCPUAbi2() {
		return mDevice.getProperty(IDevice.PROP_DEVICE_CPU_ABI2);
	}

	@Override
	protected String queryResolution() {
		// Returns the LCD density property rather than a pixel size, with 160 used when the
		// property is absent.
		String tmp = mDevice.getProperty(PROP_DEVICE_LCD_DENSITY);
		if (tmp == null) {
			return "160";
		}
		return tmp;
	}

	public Rectangle getAppWindow() {
		// Parses the mContent bounds from dumpsys window into a Rectangle of left, top, width and
		// height; it is null when either marker is missing, when there are not exactly four
		// comma-separated parts, or on any parse or shell error.
		String cmd = "dumpsys window | grep mContent";
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		Rectangle result = null;

		try {
			mDevice.executeShellCommand(cmd, receiver);
			String output = receiver.getOutput();
			if (output != null && output.contains("mContent=") && output.contains(")-(")) {
				output = output.substring(output.indexOf("mContent=") + "mContent=".length());
				// Trace: "(251,280)-(480,806)" becomes "(251,280,480,806)" after the ")-("
				// replacement and "251,280,480,806" once the parentheses are stripped.
				output = output.replace(")-(", ",").replace("(", "").replace(")", "").trim();
				String[] tmp = output.split(",");
				if (tmp != null && tmp.length == 4) {
					// 251,280)-(480,806)
					result = new Rectangle();
					int x1 = Integer.parseInt(tmp[0]);
					int y1 = Integer.parseInt(tmp[1]);
					int x2 = Integer.parseInt(tmp[2]);
					int y2 = Integer.parseInt(tmp[3]);
					// setBounds takes width and height, hence the differences: the sample gives x
					// 251, y 280, width 480-251=229, height 806-280=526.
					result.setBounds(x1, y1, x2 - x1, y2 - y1);
				}
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	@Override
	protected Integer queryDisplayWidth() {
		// grep runs on the device, so only matching lines come back; the parse succeeds only when
		// the number is the last text in the output, e.g. "  mDisplayWidth=720\n" gives 720.
		String cmd = "dumpsys display | grep mDisplayWidth";
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		Integer result = null;

		try {
			mDevice.executeShellCommand(cmd, receiver);
			String output = receiver.getOutput();
			if (output != null && output.contains("mDisplayWidth=")) {
				// The remainder after "mDisplayWidth=", trimmed, is parsed as the number. Any parse
				// failure yields null.
				result = Integer.parseInt(output.substring(output.indexOf("mDisplayWidth=") + "mDisplayWidth=".length()).trim());
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	@Override
	protected Integer queryDisplayHeight() {
		// Same parsing as queryDisplayWidth with the mDisplayHeight marker, e.g.
		// "mDisplayHeight=1280" gives 1280; a missing marker leaves null.
		String cmd = "dumpsys display | grep mDisplayHeight";
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		Integer result = null;

		try {
			mDevice.executeShellCommand(cmd, receiver);
			String output = receiver.getOutput();
			if (output != null && output.contains("mDisplayHeight=")) {
				result = Integer
						.parseInt(output.substring(output.indexOf("mDisplayHeight=") + "mDisplayHeight=".length()).trim());
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	@Override
	protected Integer queryPhysicalRAM() {
		// Reads the second whitespace-separated token of the first /proc/meminfo line in the
		// file's own unit, e.g. "MemTotal:  2048000 kB" gives 2048000. A missing token, a
		// non-number, or a value above Integer.MAX_VALUE throws inside the try and yields null.
		String cmd = "cat /proc/meminfo";
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		Integer result;

		try {
			mDevice.executeShellCommand(cmd, receiver);
			String output = receiver.getOutput();
			if (output == null) {
				return null;
			}

			String[] lines = output.split("\n");

			if (lines.length < 1) {
				return null;
			}

			result = Integer.parseInt(lines[0].split("\\s+")[1]);
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	@Override
	protected Integer queryBuiltInStorage() {
		return null;
	}

	@Override
	protected Integer queryExternalStorage() {
		return null;
	}

	@Override
	protected String queryOSName() {
		return "Android";
	}

	@Override
	protected OSFamily queryOSFamily() {
		return OSFamily.Android;
	}

	@Override
	protected String queryOSVersion() {
		return mDevice.getProperty(IDevice.PROP_BUILD_VERSION);
	}

	@Override
	protected String queryFirmwareVersion() {
		return null;
	}

	@Override
	protected String querySdkVersion() {
		return mDevice.getProperty(IDevice.PROP_BUILD_API_LEVEL);
	}

	@Override
	protected String queryWLanIPAddress() {
		// The DHCP property wins; netcfg is parsed only when that property is absent.
		String tmp = mDevice.getProperty(PROP_NETWORK_WLAN_IPADDRESS);
		if (tmp != null) {
			return tmp;
		}

		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		try {
			mDevice.executeShellCommand("netcfg", receiver);
			String output = receiver.getOutput();
			String[] lines = output.split("\n");
			for (String line : lines) {
				if (line.contains("wlan0")) {
					String[] parts = line.split("\\s+");
					if (parts.length == 5) {
						String ip = parts[2].trim().split("/")[0];
						if (ip.equals("0.0.0.0")) {
							ip = null;
						}

						return ip;
					}
				}
			}

			return null;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected String queryEthernetIPAddress() {
		return null;
	}

	@Override
	protected String queryWLanMacAddress() {
		// Uses the same five-field wlan0 row as queryWLanIPAddress and returns its fifth field;
		// there is no property lookup first, and failures are printed before null is returned.
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		try {
			mDevice.executeShellCommand("netcfg", receiver);
			String output = receiver.getOutput();
			String[] lines = output.split("\n");
			for (String line : lines) {
				if (line.contains("wlan0")) {
					String[] parts = line.split("\\s+");
					if (parts.length == 5) {
						return parts[4].trim();
					}
				}
			}

			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected String queryEthernetMacAddress() {
		return null;
	}

	@Override
	protected String queryOSArch() {
		return null;
	}

	@Override
	protected String queryBluetoothMacAddress() {
		return null;
	}

	@Override
	protected String queryLanguage() {
		return mDevice.getProperty(PROP_DEVICE_LANGUAGE);
	}

	@Override
	protected String queryRegion() {
		return mDevice.getProperty(PROP_DEVICE_REGION);
	}

	@Override
	protected String queryHardwarePlatform() {
		// Combines ro.hardware and ro.board.platform: a lone present value is returned, values
		// equal ignoring case collapse to one, and differing values join with a slash, e.g. "qcom"
		// and "msm8974" give "qcom/msm8974". With ro.hardware null or empty, the board value is
		// returned even if it is null or empty too.
		String deviceHardwareProp = mDevice.getProperty(PROP_DEVICE_HARDWARE);
		String deviceBoardPlatformProp = mDevice.getProperty(PROP_DEVICE_BOARD_PLATFORM);

		if (deviceHardwareProp == null || deviceHardwareProp.isEmpty()) {
			return deviceBoardPlatformProp;
		} else {
			if (deviceBoardPlatformProp == null || deviceBoardPlatformProp.isEmpty()
					|| deviceHardwareProp.equalsIgnoreCase(deviceBoardPlatformProp)) {
				return deviceHardwareProp;
			} else {
				return deviceHardwareProp + "/" + deviceBoardPlatformProp;
			}
		}
	}

	@Override
	protected DeviceConnectionState queryConnectionState() {
		// Maps ddmlib states: ONLINE to Ready, OFFLINE to Disconnected, RECOVERY and BOOTLOADER to
		// Booting, and any other state, including null, to Unknown.
		if (mDevice.getState() == IDevice.DeviceState.ONLINE) {
			return DeviceConnectionState.Ready;
		} else if (mDevice.getState() == IDevice.DeviceState.OFFLINE) {
			return DeviceConnectionState.Disconnected;
		} else if (mDevice.getState() == IDevice.DeviceState.RECOVERY) {
			return DeviceConnectionState.Booting;
		} else if (mDevice.getState() == IDevice.DeviceState.BOOTLOADER) {
			return DeviceConnectionState.Booting;
		} else {
			return DeviceConnectionState.Unknown;
		}
	}

	/**
	 * Gets the current time on the device in local timezone.
	 * 
	 * @return the parsed device time, or null if it cannot be read
	 */
	@Override
	public Date getCurrentTime() {
		Date result = null;
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();

		try {
			mDevice.executeShellCommand("date", receiver);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}

		// Null comes back when the shell call throws, when it prints nothing, and when the text
		// fails to parse.
		if (receiver.getOutput() == null || receiver.getOutput().isEmpty()) {
			return result;
		}

		String timeStr = receiver.getOutput();

		if (timeStr.contains("  ")) {
			// some devices output like this: Wed Apr  8 01:13:25 UTC 2015
			// instead of Wed Apr 08 01:13:25 UTC 2015
			timeStr = timeStr.replace("  ", " 0");
		}

		// Locale.ENGLISH keeps day and month names parseable whatever the host locale; parse reads
		// from the start and ignores the shell's trailing newline once the pattern is matched.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
		try {
			result = dateFormat.parse(timeStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public void rebootToBootloader() throws DeviceActionException {
		try {
			// "bootloader" asks adb to restart into the bootloader, while rebootDevice passes null
			// for a normal restart; adb failures become DeviceActionException with the cause
			// attached.
			mDevice.reboot("bootloader");
		} catch (TimeoutException | AdbCommandRejectedException | IOException e) {
			throw new DeviceActionException(e);
		}
	}

	@Override
	public void rebootDevice() throws DeviceActionException {
		try {
			mDevice.reboot(null);
		} catch (TimeoutException | AdbCommandRejectedException | IOException e) {
			throw new DeviceActionException(e);
		}
	}

	/**
	 * Waits until the device is ready, for example after a reboot. If the
	 * timeout is reached, the function returns false.
	 * 
	 * @param timeoutInSeconds
	 *            The timeout in seconds.
	 * @return true if the device finished booting within the timeout
	 */
	@Override
	public boolean waitForDevice(int timeoutInSeconds) {
		// The product is computed in int before widening to long, so a timeout above 2147483
		// seconds wraps around.
		long timeoutEpoch = new Date().getTime() + timeoutInSeconds * 1000;
		long sleep = 500; // sleep 0.5s
		long afterBootExtraDelay = 30 * 1000;// sleep 30s, to make sure it was not a false alarm of boot completion.

		// first, make sure the device is online
		while (!mDevice.isOnline()) {
			GenUtil.sleep(sleep);
			if (timeoutEpoch < new Date().getTime()) {
				return false;
			}
		}

		// Second phase: each poller counts the latch down once when its property reaches the
		// expected value, so await succeeds only after sys.boot_completed is 1 and
		// init.svc.bootanim is stopped.
		CountDownLatch signal = new CountDownLatch(2);

		testForBootProperty(signal, "sys.boot_completed", "1", timeoutEpoch);
		testForBootProperty(signal, "init.svc.bootanim", "stopped", timeoutEpoch);

		// Time spent in the first phase comes off the budget; with nothing left, false is returned
		// without waiting, while the poller threads run on until their own deadline check.
		long signalTimeout = timeoutEpoch - new Date().getTime();

		if (signalTimeout > 0) {
			try {
				// await returns false when the deadline passes first; on success the 30 s settle
				// delay is added on top, so a successful call can take up to timeoutInSeconds plus
				// 30 s.
				boolean result = signal.await(signalTimeout, TimeUnit.MILLISECONDS);
				if (result) {
					// now, device can accept adb command.
					// wait additional 30 seconds before calling it done in
					// case there is false success.
					GenUtil.sleep(afterBootExtraDelay);
				}

				return result;
			} catch (InterruptedException e) {
			}
		}

		// Reached when no budget remained for the latch wait or the wait was interrupted.
		return false;
	}

	/**
	 * Starts one thread that sleeps 0.5 s, runs getprop and compares the trimmed output to
	 * expectedOutput ignoring case, repeating until it matches or timeoutEpoch passes. A match
	 * counts the latch down once and ends the thread; a rejected command retries at once, while
	 * timeouts and I/O errors are printed and retried. Past the deadline the thread exits without
	 * counting down.
	 */
	private void testForBootProperty(final CountDownLatch signal, final String property, final String expectedOutput,
			final long timeoutEpoch) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				long sleep = 500; // sleep 0.5s
				String command = "getprop " + property;

				do {
					GenUtil.sleep(sleep);

					CollectingOutputReceiver receiver = new CollectingOutputReceiver();
					try {
						mDevice.executeShellCommand(command, receiver);
						String output = receiver.getOutput().trim();
						if (expectedOutput.equalsIgnoreCase(output)) {
							signal.countDown();
							return;
						}
					} catch (AdbCommandRejectedException e) {
						continue;
					} catch (TimeoutException | ShellCommandUnresponsiveException | IOException e) {
						e.printStackTrace();
					}
				} while (timeoutEpoch >= new Date().getTime());
			}
		});

		thread.start();
	}

	/**
	 * Turns on the screen if it is off. The returned token expires after 30
	 * seconds. A failed shell command throws DeviceActionException.
	 */
	public AutoExpiringActionRefreshToken startKeepingScreenFromLock() throws DeviceActionException {
		// The token is built before any device call but is returned only when dumpsys power and
		// the optional keypress both succeed.
		final AutoExpiringActionRefreshToken refreshToken = new AutoExpiringActionRefreshToken(30 * 1000);
		final String command = "dumpsys power";

		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		try {
			mDevice.executeShellCommand(command, receiver);
			String output = receiver.getOutput().trim();
			// Either marker in the dumpsys power output counts as the screen being off, and key
			// code 26 is then sent once.
			if (output.contains("mScreenOn=false") || output.contains("mPowerState=OFF")) {
				// Press the power key to turn on the screen
				mDevice.executeShellCommand("input keyevent 26", receiver);
			}

			Thread thread = new Thread(new Runnable() {
				public void run() {
					long sleep = 1000; // sleep 1s

					while (!refreshToken.hasExpired()) {
						GenUtil.sleep(sleep);
					}
				}
			});
			thread.start();

		} catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
			throw new DeviceActionException(e);
		}

		return refreshToken;
	}

	@Override
	public void copyFileToDevice(String sourceFile, String destinationFile) throws DeviceActionException {
		if (sourceFile == null || sourceFile.isEmpty()) {
			throw new IllegalArgumentException("'sourceFile' cannot be null or empty.");
		}

		if (destinationFile == null || destinationFile.isEmpty()) {
			throw new IllegalArgumentException("'destinationFile' cannot be null or empty.");
		}

		try {
			// On a host whose File.separator is a backslash, "data\local\tmp\a.txt" becomes
			// "data/local/tmp/a.txt" before pushFile; on a '/' host this changes nothing.
			destinationFile = destinationFile.replace(File.separator, "/");
			mDevice.pushFile(sourceFile, destinationFile);

			CollectingOutputReceiver receiver = new CollectingOutputReceiver();
			// Checks the push by listing the destination: ls of a single file echoes its path, so
			// the copy counts only when that echo equals the destination ignoring case, e.g.
			// "/data/local/tmp/a.txt"; a missing file prints an error instead and the method
			// throws.
			mDevice.executeShellCommand("ls " + shellQuote(destinationFile), receiver);
			if (!destinationFile.equalsIgnoreCase(receiver.getOutput().trim())) {
				throw new DeviceActionException("Failed to copy file to device.");
			}
		} catch (SyncException | IOException | AdbCommandRejectedException | TimeoutException
				| ShellCommandUnresponsiveException e) {
			throw new DeviceActionException(e);
		}
	}

	@Override
	public void copyFileFromDevice(String sourceFile, String destinationFile) throws DeviceActionException {
		if (sourceFile == null || sourceFile.isEmpty()) {
			throw new IllegalArgumentException("'sourceFile' cannot be null or empty.");
		}

		if (destinationFile == null || destinationFile.isEmpty()) {
			throw new IllegalArgumentException("'destinationFile' cannot be null or empty.");
		}

		// Missing host parent directories are created first; a failed mkdirs is only printed, and
		// the pull is still attempted.
		File parent = new File(destinationFile).getParentFile();
		if (parent != null && !parent.exists()) {
			if (!parent.mkdirs()) {
				try {
					throw new IOException("Failed to create destination directory.");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Only the device-side path is normalized to '/'; the destination stays a host path.
		sourceFile = sourceFile.replace(File.separator, "/");

		try {
			mDevice.pullFile(sourceFile, destinationFile);
		} catch (SyncException | IOException | AdbCommandRejectedException | TimeoutException e) {
			throw new DeviceActionException(e);
		}
	}

	@Override
	public void deleteFileFromDevice(String targetFile) throws DeviceActionException {
		if (targetFile == null || targetFile.isEmpty()) {
			throw new IllegalArgumentException("'sourceFile' cannot be null or empty.");
		}

		targetFile = targetFile.replace(File.separator, "/");
		// The rm output is not inspected, so removing a missing file returns normally; only
		// transport failures throw, keeping just their message.
		String command = "rm " + shellQuote(targetFile);
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		try {
			mDevice.executeShellCommand(command, receiver);
		} catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
			throw new DeviceActionException(e.getMessage());
		}

	}

	@Override
	public String[] getAllFiles(String directory) throws IOException {
		if (directory == null || directory.isEmpty()) {
			throw new IllegalArgumentException("'directory' cannot be null or empty.");
		}

		directory = directory.replace(File.separator, "/");
		List<String> files = new ArrayList<String>();
		// ls -Ra lists recursively, dot entries included, printing a "dir:" header before each
		// directory's names; the loop uses these headers to prefix the entries that follow.
		String command = "ls -Ra " + shellQuote(directory);
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		String result[] = null;

		try {
			mDevice.executeShellCommand(command, receiver);
			String output = receiver.getOutput().trim();
			if (output != null && !output.isEmpty()) {
				String parent = null;
				for (String line : output.split("\\r?\\n")) {
					if (!line.isEmpty()) {
						// Trace: "d:" followed by "a.txt" and "sub" gives "d/a.txt" and "d/sub",
						// so subdirectories, and with -a also "." and "..", appear as entries. A
						// name seen before any header, as when the argument is a single file, gets
						// the prefix "null/".
						if (line.endsWith(":")) {
							parent = line.substring(0, line.length() - 1);
						} else {
							files.add(parent + "/" + line);
						}
					}
				}
			}
		} catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
			// ddmlib failures are rethrown as IOException carrying only the message, to fit the
			// declared signature.
			throw new IOException(e.getMessage());
		}

		// An empty listing yields a zero-length array, never null.
		if (files.isEmpty()) {
			result = new String[0];
		} else {
			result = new String[files.size()];
			files.toArray(result);
		}

		return result;
	}

	/**
	 * Registers a listener that copies the message of the first ERROR-level logcat entry whose tag
	 * equals logTag, ignoring case, into error, then runs the receiver task on its own thread
	 * until the caller stops it. Entries stamped before the device clock read at subscription are
	 * skipped, so older errors in the log buffer are ignored.
	 */
	private void startListeningLogCatError(final LogCatReceiverTask logCatReceiverTask, final StringBuilder error,
			final String logTag) {
		final Date deviceTime = getCurrentTime();
		// If reparsing the formatted time throws, nothing is registered or started and error stays
		// empty.
		try {
			// logcat times carry no year, so the device time is formatted and reparsed with the
			// same pattern to drop it; both dates then fall in 1970 and compare by month, day and
			// time, e.g. 2015-04-08 01:13:25.000 becomes 04-08 01:13:25.000.
			final SimpleDateFormat simpleDataFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
			final Date deviceTimeWithoutYear = deviceTime == null ? null
					: simpleDataFormat.parse(simpleDataFormat.format(deviceTime));
			LogCatListener lcl = new LogCatListener() {
				public void log(List<LogCatMessage> msgList) {
					for (LogCatMessage msg : msgList) {
						if (msg.getLogLevel().getPriority() == Log.LogLevel.ERROR.getPriority()) {
							Date logTime = null;

							try {
								logTime = simpleDataFormat.parse(msg.getTime());
							} catch (ParseException e) {
							}

							// A null device time or an unparsable entry time lets the entry
							// through instead of dropping it, and once error holds text no later
							// entry is appended.
							if ((deviceTimeWithoutYear == null || logTime == null || !logTime.before(deviceTimeWithoutYear))
									&& msg.getTag().equalsIgnoreCase(logTag) && error.length() == 0) {
								error.append(msg.getMessage());
							}
						}
					}
				}
			};

			logCatReceiverTask.addLogCatListener(lcl);
			Thread thread = new Thread(new Runnable() {
				public void run() {
					logCatReceiverTask.run();
				}
			});

			thread.start();
		} catch (ParseException e) {
		}
	}

	/**
	 * Appends the token and its signature to an am command as quoted -e extras, e.g. "... -e token
	 * 'abc' -e tokenSignature 'sig'". It fails when the shell output is empty or mentions "Error"
	 * or java.lang.SecurityException; otherwise it waits waitTime ms and fails with the first
	 * tagged logcat error caught. The logcat task is stopped in finally on every path.
	 */
	private void executeShellCommand(String command, long waitTime, ITestExecutionToken token)
			throws DeviceActionException {
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();
		LogCatReceiverTask logCatReceiverTask = new LogCatReceiverTask(mDevice);
		StringBuilder error = new StringBuilder();
		command = String.format("%s -e token %s -e tokenSignature %s", command, shellQuote(token.getToken()),
				shellQuote(token.getSignature()));

		try {
			// Listening starts before the command runs, so errors logged while the activity starts
			// are already caught.
			startListeningLogCatError(logCatReceiverTask, error, "Ralrito");
			mDevice.executeShellCommand(command, receiver);

			if (receiver.getOutput() == null || receiver.getOutput().isEmpty() || receiver.getOutput().contains("Error")
					|| receiver.getOutput().contains("java.lang.SecurityException")) {
				throw new DeviceActionException();
			}

			// The utility reports problems through logcat under the "Ralrito" tag, so this
			// waits the full waitTime before reading the collected error.
			GenUtil.sleep(waitTime);
			if (error.length() != 0) {
				throw new DeviceActionException(error.toString());
			}
		} catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
			// Transport failures are rethrown without a message, and the cause is not attached.
			throw new DeviceActionException();
		} finally {
			logCatReceiverTask.stop();
			logCatReceiverTask = null;
		}
	}

	/**
	 * Gets device total up time in seconds.
	 * 
	 * @return
	 */
	public int getUpTime() {
		// /proc/uptime starts with the uptime in seconds as a decimal, which is rounded, e.g.
		// "3605.57 7012.33" gives 3606. Any failure returns 0 instead of throwing.
		int result = 0;
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();

		try {
			mDevice.executeShellCommand("cat /proc/uptime", receiver);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}

		if (receiver.getOutput() == null || receiver.getOutput().isEmpty()) {
			return result;
		}

		String tmp[] = null;
		tmp = receiver.getOutput().split(" ");
		if (tmp == null || tmp.length == 0 || tmp[0] == null || tmp[0].isEmpty()) {
			return result;
		}

		try {
			float f = Float.parseFloat(tmp[0]);
			result = Math.round(f);
		} catch (NumberFormatException e) {
			return result;
		}

		return result;
	}

	/**
	 * Wraps the value in single quotes and rewrites each embedded quote as '\'' (close, escaped
	 * quote, reopen), so the device shell reads it as one literal word, e.g. it's becomes
	 * 'it'\''s'. Null becomes the text 'null'.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Runs a command only for its effect: the collected output is discarded and only transport
	 * failures throw, carrying just their message.
	 */
	private void executeShellCommandIgnoreOuput(String command) throws DeviceActionException {
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();

		try {
			mDevice.executeShellCommand(command, receiver);
		} catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
			throw new DeviceActionException(e.getMessage());
		}
	}

	public void killApp(String packageName) throws DeviceActionException {
		String command = "am force-stop " + shellQuote(packageName);
		executeShellCommandIgnoreOuput(command);
	}

	public boolean isPackageInstalled(String packageName) throws DeviceActionException {
		// True only when the output starts with "package:", e.g. "package:/data/app/x.apk"; 60 s
		// is passed as ddmlib's time limit for the command's output.
		String command = "pm path " + shellQuote(packageName);
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();

		try {
			mDevice.executeShellCommand(command, receiver, 60L, TimeUnit.SECONDS);
			String output = receiver.getOutput();
			return output != null && !output.isEmpty() && output.startsWith("package:");
		} catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
			throw new DeviceActionException(e.getMessage());
		}
	}

	public void pressEnter() throws DeviceActionException {
		// input keyevent accepts symbolic KEYCODE_ names; like the other key helpers, whatever the
		// shell prints is ignored.
		String command = "input keyevent KEYCODE_ENTER";
		executeShellCommandIgnoreOuput(command);
	}

	public void pressBack() throws DeviceActionException {
		String command = "input keyevent KEYCODE_BACK";
		executeShellCommandIgnoreOuput(command);
	}

	public void pressPowerButton() throws DeviceActionException {
		String command = "input keyevent POWER";
		executeShellCommandIgnoreOuput(command);
	}

	public void pressVolumeUpButton() throws DeviceActionException {
		String command = "input keyevent KEYCODE_VOLUME_UP";
		executeShellCommandIgnoreOuput(command);
	}

	public void pressVolumeDownButton() throws DeviceActionException {
		String command = "input keyevent KEYCODE_VOLUME_DOWN";
		executeShellCommandIgnoreOuput(command);
	}

	public void inputText(String text) throws DeviceActionException {
		// Rejected text never reaches the device; accepted text is quoted so characters such as &
		// or ; reach input text literally.
		if (text == null || text.isEmpty() || text.contains(" ")) {
			throw new IllegalArgumentException("Invalid text.");
		}

		String command = "input text " + shellQuote(text);
		executeShellCommandIgnoreOuput(command);
	}

	public void tap(Point point) throws DeviceActionException {
		if (point == null) {
			throw new IllegalArgumentException("Invalid point.");
		}

		tap((int) point.getX(), (int) point.getY());
	}

	public void tap(int x, int y) throws DeviceActionException {
		// Coordinates go straight into input tap as device pixels, with no bounds check.
		String command = "input tap " + x + " " + y;
		executeShellCommandIgnoreOuput(command);
	}

	/**
	 * Swipe Left
	 * 
	 * Uses a standard ADB input swipe starting at the center of the
	 * application window. Returns false if the window bounds cannot be read.
	 * 
	 * @throws DeviceActionException
	 */
	public boolean swipeLeft() throws DeviceActionException {
		Rectangle rect = getAppWindow();

		if (rect != null) {
			// Swipes from the window center to half the center's x at the same height over 50 ms;
			// for the 251,280 229x526 window the center is 365,543 and the end 182,543.
			String command = String.format("input swipe %s %s %s %s %s", (int) rect.getCenterX(),
					(int) rect.getCenterY(), (int) rect.getCenterX() / 2, (int) rect.getCenterY(), 50);
			executeShellCommandIgnoreOuput(command);
			return true;
		}

		return false;
	}

	/**
	 * Swipe Right
	 * 
	 * Uses a standard ADB input swipe starting at the center of the
	 * application window. Returns false if the window bounds cannot be read.
	 * 
	 * @throws DeviceActionException
	 */
	public boolean swipeRight() throws DeviceActionException {
		Rectangle rect = getAppWindow();

		if (rect != null) {
			// End x is the center plus half of it: 365 + 182 = 547 for the same window.
			String command = String.format("input swipe %s %s %s %s %s", (int) rect.getCenterX(),
					(int) rect.getCenterY(), (int) rect.getCenterX() + (int) rect.getCenterX() / 2,
					(int) rect.getCenterY(), 50);
			executeShellCommandIgnoreOuput(command);
			return true;
		}

		return false;
	}

	/**
	 * Swipe Up
	 * 
	 * Uses a standard ADB input swipe starting at the center of the
	 * application window. Returns false if the window bounds cannot be read.
	 * 
	 * @throws DeviceActionException
	 */
	public boolean swipeUp() throws DeviceActionException {
		Rectangle rect = getAppWindow();

		if (rect != null) {
			// End y is the center y divided by 32 over 30 ms: 543 / 32 = 16 for the sample window.
			String command = String.format("input swipe %s %s %s %s %s", (int) rect.getCenterX(),
					(int) rect.getCenterY(), (int) rect.getCenterX(), (int) rect.getCenterY() / 32, 30);
			executeShellCommandIgnoreOuput(command);
			return true;
		}

		return false;
	}

	/**
	 * Swipe Down
	 * 
	 * Uses a standard ADB input swipe starting at the center of the
	 * application window. Returns false if the window bounds cannot be read.
	 * 
	 * @throws DeviceActionException
	 */
	public boolean swipeDown() throws DeviceActionException {
		Rectangle rect = getAppWindow();

		if (rect != null) {
			String command = String.format("input swipe %s %s %s %s %s", (int) rect.getCenterX(),
					(int) rect.getCenterY(), (int) rect.getCenterX(),
					(int) rect.getCenterY() + (rect.getCenterY() / 2.0), 50);
			executeShellCommandIgnoreOuput(command);
			return true;
		}

		return false;
	}

	/**
	 * Makes sure the helper package is on the device, installing apkName from the tools
	 * directory's utilities folder when isPackageInstalled says no; a failed check is printed and
	 * treated as not installed. It then launches packageName/activity with the MAIN action and
	 * LAUNCHER category plus any arguments, and hands the command to executeShellCommand with
	 * timeout as the logcat wait.
	 */
	private void runUtilityApp(String apkName, String packageName, String activity, String activityArguments,
			long timeout, ITestExecutionToken token) throws DeviceActionException {

		boolean packageInstalled = false;
		try {
			packageInstalled = isPackageInstalled(packageName);
		} catch (DeviceActionException e1) {
			e1.printStackTrace();
		}

		if (!packageInstalled) {
			File apk = new File(new File(mAndroidToolsDir, "utilities"), apkName);
			if (!apk.exists()) {
				throw new DeviceActionException("Android tools are missing. Application may have been damaged.");
			}

			try {
				// installPackage with reinstall set returns null on success or an error code;
				// three codes get their own message and any other code a generic one.
				String errorString = mDevice.installPackage(apk.getAbsolutePath(), true);
				if (errorString != null) {
					if (errorString.equalsIgnoreCase("INSTALL_FAILED_OLDER_SDK")) {
						throw new DeviceActionException("Unsupported Android version.");
					} else if (errorString.equalsIgnoreCase("INSTALL_FAILED_INSUFFICIENT_STORAGE")) {
						throw new DeviceActionException("Insufficient storage on device to perform the action.");
					} else if (errorString.equalsIgnoreCase("INSTALL_FAILED_INVALID_APK")) {
						throw new DeviceActionException(
								"Android tools are corrupted. Application may have been damaged.");
					} else {
						throw new DeviceActionException("Unknow error in installing the utility to device.");
					}
				}

			} catch (InstallException e) {
				throw new DeviceActionException(e);
			}
		}

		String command = String.format(
				"am start -n %s/%s -a android.intent.action.MAIN -c android.intent.category.LAUNCHER%s", packageName,
				activity, activityArguments == null ? "" : (" " + activityArguments));
		try {
			executeShellCommand(command, timeout, token);
		} catch (DeviceActionException e) {
			// The exception is rebuilt from its message alone, with a fixed text when it has none.
			if (e.getMessage() != null) {
				throw new DeviceActionException(e.getMessage());
			} else {
				throw new DeviceActionException("Unable to run utility on device.");
			}
		}
	}

	@Override
	public void captureScreenshot(String fileName, String outputDir) throws DeviceActionException, IOException {
		if (fileName == null || fileName.isEmpty()) {
			throw new IllegalArgumentException("'fileName' cannot be null or empty.");
		}

		if (outputDir == null || outputDir.isEmpty()) {
			throw new IllegalArgumentException("'outputDir' cannot be null or empty.");
		}

		File output = new File(outputDir);
		if (!output.isDirectory()) {
			throw new IOException("'" + output + "' is not a directory.");
		}

		if (!output.exists()) {
			throw new IOException("'" + output + "' does not exist.");
		}

		// The image is written to /data/local/tmp/<fileName> on the device, pulled into outputDir
		// under the same name and then deleted from the device; a failed delete is only printed.
		String screenshotFile = TMP_DIR + "/" + fileName;
		String command = "/system/bin/screencap -p " + shellQuote(screenshotFile);
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();

		try {
			mDevice.executeShellCommand(command, receiver);
			String shellOutput = receiver.getOutput().trim();
			// TODO: check error
			if (shellOutput != null && !shellOutput.isEmpty()) {

			}
		} catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
			throw new DeviceActionException(e.getMessage());
		}

		String destinationFile = new File(output, fileName).getAbsolutePath();
		copyFileFromDevice(screenshotFile, destinationFile);
		try {
			deleteFileFromDevice(screenshotFile);
		} catch (DeviceActionException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unlockScreen() throws DeviceActionException {
		// The token-less overload refuses to run, as do the Wi-Fi and Bluetooth ones; helper-app
		// actions need an ITestExecutionToken.
		throw new UnsupportedOperationException("unlockScreen(ITestExecutionToken token) should be called.");
	}

	private boolean checkScreenState() throws DeviceActionException {
		// True only when the trimmed grep output splits on '=' into two parts with ON after it,
		// ignoring case: "mScreenState=ON" gives true, "mScreenState=OFF", no line, or several
		// matching lines give false.
		String command = "dumpsys display | grep \"mScreenState\"";
		CollectingOutputReceiver receiver = new CollectingOutputReceiver();

		try {
			mDevice.executeShellCommand(command, receiver);
			String output = receiver.getOutput().trim();

			if (output == null || output.isEmpty()) {
				return false;
			}

			String screenState[] = output.split("=");
			if (screenState != null && screenState.length == 2) {
				return screenState[1].equalsIgnoreCase("ON");
			}

			return false;
		} catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
			throw new DeviceActionException(e.getMessage());
		}
	}

	@Override
	public void unlockScreen(ITestExecutionToken token) throws DeviceActionException {
		// Escalates in steps: when the display is off, press power and recheck after 1 s; only if
		// it is still off does the unlock helper run, with a 10 s logcat wait. A display already
		// on returns at once.
		if (!checkScreenState()) {
			pressPowerButton();
			GenUtil.sleep(1000);

			if (!checkScreenState()) {
				String packageName = "com.ralrito.utility.unlockscreen";
				String activity = "com.ralrito.utility.unlockscreen.MainActivity";
				runUtilityApp("UnlockScreen.apk", packageName, activity, null, 10000, token);
			}
		}

	}

	@Override
	public void toggleWifiNetwork(boolean enable) throws DeviceActionException {
		throw new UnsupportedOperationException("toggleWifiNetwork(boolean enable, ITestExecutionToken token) should be called.");
	}

	@Override
	public void toggleWifiNetwork(boolean enable, ITestExecutionToken token) throws DeviceActionException {
		String packageName = "com.ralrito.utility.wificonnect";
		String activity = "com.ralrito.utility.wificonnect.MainActivity";

		// The helper gets the command as an intent extra, e.g. "-e command off" when disabling; 60
		// s is the logcat wait for its errors.
		String arguments = "-e command " + (enable ? "on" : "off");
		runUtilityApp("WifiConnect.apk", packageName, activity, arguments, 60000, token);
	}

	@Override
	public void connectToWifiNetwork(String securityMode, String networkSSID, String password)
			throws DeviceActionException {
		throw new UnsupportedOperationException("connectToWifiNetwork(String securityMode, String networkSSID, String password, ITestExecutionToken token) should be called.");
	}

	@Override
	public void connectToWifiNetwork(String securityMode, String networkSSID, String password, ITestExecutionToken token)
			throws DeviceActionException {
		if (securityMode == null || securityMode.length() == 0) {
			throw new IllegalArgumentException("'securityMode' cannot be null or empty.");
		}

		if (networkSSID == null || networkSSID.length() == 0) {
			throw new IllegalArgumentException("'networkSSID' cannot be null or empty.");
		}

		// Only the open mode, matched ignoring case, may leave the password out; it is then sent
		// as an empty quoted string.
		if (!securityMode.equalsIgnoreCase("open")) {
			if (password == null || password.length() == 0) {
				throw new IllegalArgumentException("'password' cannot be null or empty.");
			}
		}

		String packageName = "com.ralrito.utility.wificonnect";
		String activity = "com.ralrito.utility.wificonnect.MainActivity";

		// Each value is quoted so an SSID with spaces or quotes arrives as one extra, e.g. My Net
		// is sent as 'My Net'.
		String arguments = String.format("-e command connect -e securityMode %s -e ssid %s -e password %s",
				shellQuote(securityMode), shellQuote(networkSSID), shellQuote(password == null ? "" : password));
		runUtilityApp("WifiConnect.apk", packageName, activity, arguments, 60000, token);
	}

	@Override
	public void toggleBluetoothNetwork(boolean enable) throws DeviceActionException {
		throw new UnsupportedOperationException("toggleBluetoothNetwork(boolean enable, ITestExecutionToken token) should be called.");
	}

	@Override
	public void toggleBluetoothNetwork(boolean enable, ITestExecutionToken token) throws DeviceActionException {
		String packageName = "com.ralrito.utility.btconnect";
		String activity = "com.ralrito.utility.btconnect.MainActivity";

		// Same on/off extra as the Wi-Fi toggle, sent to the Bluetooth helper with the same 60 s
		// wait.
		String arguments = "-e command " + (enable ? "on" : "off");
		runUtilityApp("BTConnect.apk", packageName, activity, arguments, 60000, token);
	}

	/**
	 * Runner class and helper package that doUiAAction combines into the instrumentation target
	 * "<package>.test/<runner>".
	 */
	private final static String UIAHELPER_TEST_RUNNER = "android.support.test.runner.AndroidJUnitRunner";
	private final static String UIAHELPER_TEST_PACKAGE = "com.ralrito.uiahelper";

	private boolean doUiAAction(String action) {
		return doUiAAction(action, null);
	}

	/**
	 * Runs one test method of the helper's UiAAction class through am instrument -w, e.g. action
	 * Click with "-e x 10 -e y 20" runs UiAAction#testClick with those extras. True means only
	 * that the shell call completed within ddmlib's one-minute output limit; the instrumentation
	 * output is not read.
	 */
	private boolean doUiAAction(String action, String extraParam) {
		String command = extraParam == null
				? String.format("am instrument -w -e class %s.UiAAction#test%s %s.test/%s", UIAHELPER_TEST_PACKAGE,
						action, UIAHELPER_TEST_PACKAGE, UIAHELPER_TEST_RUNNER)
				: String.format("am instrument -w %s -e class %s.UiAAction#test%s %s.test/%s", extraParam,
						UIAHELPER_TEST_PACKAGE, action, UIAHELPER_TEST_PACKAGE, UIAHELPER_TEST_RUNNER);

		try {
			CollectingOutputReceiver receiver = new CollectingOutputReceiver();
			mDevice.executeShellCommand(command, receiver, 1L, TimeUnit.MINUTES);
			return true;
		} catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
			return false;
		}
	}

	public void initializeUiAutomator() throws DeviceActionException {
		// Both helper APKs must exist before anything is installed. The main APK goes first and
		// the test APK only if that succeeded, so errorString holds the first failure; both are
		// reinstalled on every call, and the uia methods rely on them being present.
		File apk = new File(new File(mAndroidToolsDir, "utilities"), "UiAHelper.apk");

		if (!apk.exists()) {
			throw new DeviceActionException("Android tools are missing. Application may have been damaged.");
		}

		File testApk = new File(new File(mAndroidToolsDir, "utilities"), "UiAHelper-Test.apk");
		if (!testApk.exists()) {
			throw new DeviceActionException("Android tools are missing. Application may have been damaged.");
		}

		try {
			String errorString = mDevice.installPackage(apk.getAbsolutePath(), true);
			if (errorString == null) {
				errorString = mDevice.installPackage(testApk.getAbsolutePath(), true);
			}

			if (errorString != null) {
				if (errorString.equalsIgnoreCase("INSTALL_FAILED_OLDER_SDK")) {
					throw new DeviceActionException("Unsupported Android version.");
				} else if (errorString.equalsIgnoreCase("INSTALL_FAILED_INSUFFICIENT_STORAGE")) {
					throw new DeviceActionException("Insufficient storage on device to perform the action.");
				} else if (errorString.equalsIgnoreCase("INSTALL_FAILED_INVALID_APK")) {
					throw new DeviceActionException("Android tools are corrupted. Application may have been damaged.");
				} else if (errorString.equalsIgnoreCase("INSTALL_CANCELED_BY_USER")) {
					throw new DeviceActionException(
							"The system rejected the request. You may need to tap the permission dialog to allow the installation for once.");
				} else {
					throw new DeviceActionException("Unknow error in installing the utility to device.");
				}
			}

		} catch (InstallException e) {
			throw new DeviceActionException(e);
		}

	}

	/**
	 * Each uia method names a testXxx method in the helper's UiAAction class, e.g. WaitForIdle
	 * runs testWaitForIdle, and returns doUiAAction's result.
	 */
	public boolean uiaWaitForIdle() {
		return doUiAAction("WaitForIdle");
	}

	public boolean uiaPressEnter() {
		return doUiAAction("PressEnter");
	}

	public boolean uiaSwipeLeftAndWait() {
		return doUiAAction("SwipeLeft");
	}

	public boolean uiaSwipeRightAndWait() {
		return doUiAAction("SwipeRight");
	}

	public boolean uiaSwipeUpAndWait() {
		return doUiAAction("SwipeUp");
	}

	public boolean uiaSwipeDownAndWait() {
		return doUiAAction("SwipeDown");
	}

	public boolean uiaClickAndWait(Point point) {
		// A null point throws NullPointerException here, whereas tap(Point) throws
		// IllegalArgumentException.
		return uiaClickAndWait((int) point.getX(), (int) point.getY());
	}

	public boolean uiaClickAndWait(int x, int y) {
		return doUiAAction("Click", String.format("-e x %s -e y %s", x, y));
	}

	public boolean uiaPressGoBackAndWait() {
		return doUiAAction("PressGoBack");
	}

	public boolean uiaPressHomeAndWait() {
		return doUiAAction("PressHome");
	}

}
