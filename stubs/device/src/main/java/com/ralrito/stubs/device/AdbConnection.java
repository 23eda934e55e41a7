/*
 * Stand-in for an Android device (none exists here): the device side of one adb transport connection from
 * the adb server. Messages are a header of 6 little-endian u32 (command, arg0, arg1, data length, data
 * checksum, magic = command ^ 0xffffffff) plus data. CNXN is answered with a device banner (no AUTH), the
 * version and max data are negotiated down to the server's; OPEN starts a stream (OKAY, or CLSE for an
 * unknown service) served on a thread of its own: shell:<cmd>, sync:, reboot:.
 */
package com.ralrito.stubs.device;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class AdbConnection implements Runnable {
	static final int A_CNXN = 0x4e584e43, A_OPEN = 0x4e45504f, A_OKAY = 0x59414b4f, A_WRTE = 0x45545257, A_CLSE = 0x45534c43;
	static final int VERSION = 0x01000001, MAX_DATA = 256 * 1024;

	private final Socket socket;
	private final Device device;
	private final OutputStream out;
	private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger(1);
	volatile int maxData = 4096;

	AdbConnection(Socket socket, Device device) throws IOException {
		this.socket = socket;
		this.device = device;
		this.out = socket.getOutputStream();
		socket.setTcpNoDelay(true);
	}

	@Override
	public void run() {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[24];
			while (true) {
				in.readFully(header);
				ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				// Only command, arg0, arg1 and length are taken from the header: the checksum and
				// magic are skipped without any check, and length has no upper bound, whereas adbd
				// rejects a message whose magic is not the command with all bits flipped.
				int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), length = h.getInt();
				byte[] data = new byte[length];
				in.readFully(data);
				AdbStream stream = streams.get(arg1);
				switch (command) {
				case A_CNXN:
					maxData = Math.min(arg1, MAX_DATA);
					System.out.println("CNXN " + new String(data, StandardCharsets.UTF_8).trim());
					send(A_CNXN, Math.min(arg0, VERSION), MAX_DATA, device.banner().getBytes(StandardCharsets.UTF_8));
					break;
				case A_OPEN:
					open(arg0, new String(data, StandardCharsets.UTF_8).replace("\0", ""));
					break;
				case A_OKAY:
					if (stream != null)
						stream.okay();
					break;
				case A_WRTE:
					if (stream != null) {
						stream.received(data);
						send(A_OKAY, arg1, arg0, new byte[0]);
					}
					break;
				case A_CLSE:
					if (stream != null)
						stream.closedByPeer();
					break;
				default:
					System.out.println("ignored adb message " + Integer.toHexString(command));
				}
			}
		} catch (EOFException e) {
			System.out.println("adb server disconnected");
		} catch (IOException e) {
			System.out.println("adb connection ended: " + e);
		} finally {
			streams.values().forEach(AdbStream::closedByPeer);
		}
	}

	private void open(int remoteId, String service) throws IOException {
		if (!service.startsWith("shell:") && !service.equals("sync:") && !service.startsWith("reboot:")) {
			System.out.println("unsupported service: " + service);
			send(A_CLSE, 0, remoteId, new byte[0]);
			return;
		}
		AdbStream stream = new AdbStream(this, nextId.getAndIncrement(), remoteId);
		streams.put(stream.localId, stream);
		send(A_OKAY, stream.localId, remoteId, new byte[0]);
		new Thread(() -> serve(stream, service)).start();
	}

	private void serve(AdbStream stream, String service) {
		try {
			if (service.startsWith("shell:")) {
				System.out.println("shell: " + service.substring(6));
				new Shell(device).run(service.substring(6), stream.output());
			} else if (service.equals("sync:")) {
				new SyncService(device, stream).run();
			} else {
				System.out.println(service);
				device.reboot();
			}
		} catch (IOException e) {
			System.out.println(service + ": " + e.getMessage());
		} finally {
			stream.close();
			streams.remove(stream.localId);
		}
	}

	void send(int command, int arg0, int arg1, byte[] data) throws IOException {
		send(command, arg0, arg1, data, 0, data.length);
	}

	void send(int command, int arg0, int arg1, byte[] data, int off, int len) throws IOException {
		int sum = 0;
		for (int i = off; i < off + len; i++)
			sum += data[i] & 0xff;
		ByteBuffer m = ByteBuffer.allocate(24 + len).order(ByteOrder.LITTLE_ENDIAN);
		m.putInt(command).putInt(arg0).putInt(arg1).putInt(len).putInt(sum).putInt(~command).put(data, off, len);
		synchronized (out) {
			out.write(m.array());
			out.flush();
		}
	}
}
