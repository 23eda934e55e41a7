/*
 * Stand-in for an Android device (none exists here): one adb stream (OPEN ... CLSE) of the device side.
 * Incoming WRTE data is read through input(); output() sends WRTE messages of at most the negotiated max
 * data, each only after the server's OKAY for the previous one.
 */
package com.ralrito.stubs.device;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

final class AdbStream {
	final int localId, remoteId;
	private final AdbConnection connection;
	private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
	private boolean awaitingOkay, closed;
	private volatile boolean peerClosed;
	private final OutputStream output;

	AdbStream(AdbConnection connection, int localId, int remoteId) {
		this.connection = connection;
		this.localId = localId;
		this.remoteId = remoteId;
		this.output = new BufferedOutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				while (len > 0) {
					int n = Math.min(len, connection.maxData);
					awaitOkay();
					synchronized (AdbStream.this) {
						awaitingOkay = true;
					}
					connection.send(AdbConnection.A_WRTE, localId, remoteId, b, off, n);
					off += n;
					len -= n;
				}
			}

			@Override
			public void flush() throws IOException {
				if (peerClosed) // lets a streaming command see the stream closed without writing
					throw new IOException("stream closed by the adb server");
			}
		}, connection.maxData);
	}

	OutputStream output() {
		return output;
	}

	InputStream input() {
		return new InputStream() {
			private byte[] buf = new byte[0];
			private int pos;

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				while (pos == buf.length) {
					try {
						buf = incoming.take();
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
					pos = 0;
					if (buf.length == 0) {
						incoming.add(buf);
						return -1;
					}
				}
				int n = Math.min(len, buf.length - pos);
				System.arraycopy(buf, pos, b, off, n);
				pos += n;
				return n;
			}
		};
	}

	void received(byte[] data) {
		if (data.length > 0)
			incoming.add(data);
	}

	synchronized void okay() {
		awaitingOkay = false;
		notifyAll();
	}

	synchronized void closedByPeer() {
		peerClosed = true;
		incoming.add(new byte[0]);
		notifyAll();
	}

	private synchronized void awaitOkay() throws IOException {
		while (awaitingOkay && !peerClosed) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		if (peerClosed)
			throw new IOException("stream closed by the adb server");
	}

	/** Sends what is left, waits for its OKAY and sends CLSE, unless the server closed the stream. */
	void close() {
		try {
			output.flush();
			awaitOkay();
			synchronized (this) {
				if (closed)
					return;
				closed = true;
			}
			connection.send(AdbConnection.A_CLSE, localId, remoteId, new byte[0]);
		} catch (IOException e) {
			// closed by the server or the connection ended
		}
	}
}
