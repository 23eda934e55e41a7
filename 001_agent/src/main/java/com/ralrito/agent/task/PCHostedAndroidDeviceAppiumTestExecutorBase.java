package com.ralrito.agent.task;

import com.ralrito.agent.common.IDeviceTaskExecutorPlatformServices;
import com.ralrito.agent.device.PCHostedAndroidDevice;
import com.ralrito.agent.extension.DeviceTaskExecutionResult;
import com.ralrito.agent.extension.IDeviceTask;
import com.ralrito.agent.extension.IExecutionContext;
import com.ralrito.agent.extension.ResultLevel;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

/**
 * Base of the Appium test executors: runs the Appium server (npm package appium, found on PATH) for the
 * device on a free loopback port with base path /wd/hub; its console log is <taskId>_appium.log in the
 * output dir.
 */
public abstract class PCHostedAndroidDeviceAppiumTestExecutorBase extends PCHostedAndroidDeviceExecutorBase {
	private Process mServer;

	public PCHostedAndroidDeviceAppiumTestExecutorBase(IDeviceTaskExecutorPlatformServices platformServices) {
		super(platformServices);
	}

	/**
	 * Returns the server port once GET /wd/hub/status answers; otherwise sets the result Aborted.
	 */
	protected int startServer(IExecutionContext executionContext, IDeviceTask task, PCHostedAndroidDevice device,
			DeviceTaskExecutionResult result) {
		File log = new File(executionContext.getOutputDir(), task.getId() + "_appium.log");
		try {
			int port;
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = socket.getLocalPort();
			}
			mServer = new ProcessBuilder(File.separatorChar == '\\' ? "appium.cmd" : "appium", "--address", "127.0.0.1",
					"--port", String.valueOf(port), "--base-path", "/wd/hub", "--log-no-colors", "--default-capabilities",
					"{\"appium:udid\":\"" + device.getSerialNumber() + "\"}")
					.redirectErrorStream(true).redirectOutput(log).start();
			for (int i = 0; i < 120 && mServer.isAlive(); i++) {
				try {
					HttpURLConnection status = (HttpURLConnection) new URL(String.format("http://127.0.0.1:%d/wd/hub/status", port)).openConnection();
					if (status.getResponseCode() == 200)
						return port;
				} catch (IOException e) {
					// not listening yet
				}
				GenUtil.sleep(500);
			}
			stopServer();
			result.setMessage("Appium server did not answer within 60 seconds. See %s in the output directory.", log.getName());
		} catch (IOException e) {
			result.setMessage("Unable to start Appium server (npm package appium). %s", e.getMessage());
		}
		result.setResultLevel(ResultLevel.Aborted);
		result.setAbortCount(1);
		return 0;
	}

	protected void stopServer() {
		if (mServer != null) {
			mServer.descendants().forEach(ProcessHandle::destroy);
			mServer.destroy();
			mServer = null;
		}
	}
}
