/*
 * Adapts ddmlib shell output for subclasses: each received chunk is decoded into a String and
 * passed to onOutputGenerated. flush replaces the package-visible mOutput buffer, and getOutput
 * reads whatever was put into that buffer.
 */
package com.ralrito.agent.task;

import com.android.ddmlib.IShellOutputReceiver;

public abstract class BufferedAndroidShellOutputReceiver implements
		IShellOutputReceiver {
	StringBuilder mOutput = new StringBuilder();

	@Override
	public void addOutput(byte[] data, int offset, int length) {
		String output = new String(data, offset, length);
		onOutputGenerated(output);
	}

	public abstract void onOutputGenerated(String output);

	@Override
	public void flush() {
		mOutput = new StringBuilder();
	}

	public abstract boolean isCancelled();

	public String getOutput() {
		return mOutput.toString();
	}

}
