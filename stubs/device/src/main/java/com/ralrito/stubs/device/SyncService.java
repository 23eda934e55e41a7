/*
 * Stand-in for an Android device (none exists here): the sync: service (file transfer, protocol v1).
 * Requests are id + u32 LE length + data: STAT <path> -> STAT mode size mtime (all 0 when missing);
 * SEND <path>,<mode> then DATA chunks and DONE <mtime> -> OKAY 0 or FAIL <msg>; RECV <path> -> DATA chunks
 * (<= 64 KiB) and DONE 0, or FAIL <msg>; QUIT or the end of the stream ends the service.
 */
package com.ralrito.stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

final class SyncService {
	private final Device device;
	private final DataInputStream in;
	private final OutputStream out;

	SyncService(Device device, AdbStream stream) {
		this.device = device;
		this.in = new DataInputStream(stream.input());
		this.out = stream.output();
	}

	void run() throws IOException {
		byte[] header = new byte[8];
		while (true) {
			try {
				in.readFully(header);
			} catch (EOFException e) {
				return;
			}
			String id = new String(header, 0, 4, StandardCharsets.US_ASCII);
			int length = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			if (id.equals("QUIT"))
				return;
			byte[] data = new byte[length];
			in.readFully(data);
			String path = new String(data, StandardCharsets.UTF_8);
			System.out.println("sync: " + id + " " + path);
			switch (id) {
			case "STAT" -> stat(path);
			// The mode after the last comma is dropped in this stub, unlike adbd, which applies it
			// to the written file.
			case "SEND" -> send(path.contains(",") ? path.substring(0, path.lastIndexOf(',')) : path);
			case "RECV" -> recv(path);
			default -> {
				fail("unsupported sync request " + id);
				return;
			}
			}
			out.flush();
		}
	}

	private void stat(String path) throws IOException {
		Path f = device.file(path);
		boolean exists = Files.exists(f) || path.startsWith("/proc/");
		// This stub reports a fixed mode per kind (040771 for folders, 0100644 otherwise), whereas
		// adbd returns the file's real mode from its stat.
		int mode = !exists ? 0 : Files.isDirectory(f) ? 040771 : 0100644;
		int size = exists && Files.isRegularFile(f) ? (int) Files.size(f) : 0;
		int mtime = exists && Files.exists(f) ? (int) (Files.getLastModifiedTime(f).toMillis() / 1000) : 0;
		out.write(message("STAT", mode, 8));
		out.write(le(size));
		out.write(le(mtime));
	}

	private void send(String path) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] header = new byte[8];
		while (true) {
			in.readFully(header);
			String id = new String(header, 0, 4, StandardCharsets.US_ASCII);
			int length = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			// The mtime carried by DONE is ignored here, while adbd sets it on the file; DATA
			// lengths are not checked against adbd's 64 KiB limit either.
			if (id.equals("DONE"))
				break;
			if (!id.equals("DATA")) {
				fail("invalid data message " + id);
				return;
			}
			byte[] data = new byte[length];
			in.readFully(data);
			content.write(data);
		}
		Path f = device.file(path);
		try {
			Files.createDirectories(f.getParent());
			Files.write(f, content.toByteArray());
		} catch (IOException e) {
			fail(Files.isDirectory(f) ? "Is a directory" : "couldn't create file: " + e.getMessage());
			return;
		}
		out.write(message("OKAY", 0, 8));
	}

	private void recv(String path) throws IOException {
		if (Files.isDirectory(device.file(path))) {
			fail("Is a directory");
			return;
		}
		byte[] content;
		try {
			content = device.read(path);
		} catch (NoSuchFileException e) {
			fail("No such file or directory");
			return;
		}
		for (int off = 0; off < content.length; off += 65536) {
			int n = Math.min(65536, content.length - off);
			out.write(message("DATA", n, 8));
			out.write(content, off, n);
		}
		out.write(message("DONE", 0, 8));
	}

	private void fail(String msg) throws IOException {
		byte[] m = msg.getBytes(StandardCharsets.UTF_8);
		out.write(message("FAIL", m.length, 8));
		out.write(m);
		out.flush();
	}

	private static byte[] message(String id, int value, int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put(id.getBytes(StandardCharsets.US_ASCII)).putInt(value).array();
	}

	private static byte[] le(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}
}
