/*
 * One ADB message: a 24-byte little-endian header (command, arg0, arg1, payload length, payload
 * checksum, magic) and its payload, sent and received over a ServerLauncher's bulk endpoints.
 */
package com.welralio.frepsetup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Each set or setWithData overwrites the fields, so one instance can be filled and sent again;
 * receive builds a fresh one from the wire.
 */
public class AdbMessage {
	private static final int CMD_OPEN = 0x4e45504f; // "OPEN"
	private static final int HEADER_SIZE = 24;
	/**
	 * Milliseconds per bulk transfer; each chunk of a multi-chunk read gets the full timeout
	 * again.
	 */
	private static final int TIMEOUT = 3000;

	private int command;
	private int arg0;
	private int arg1;
	/**
	 * Never null: setWithData turns a null payload into an empty array, so send and getPayload
	 * need no check.
	 */
	private byte[] data = new byte[0];

	public void set(int command, int arg0, int arg1) {
		setWithData(command, arg0, arg1, new byte[0]);
	}

	// A service name in OPEN ends with NUL, as a device expects.
	public void setWithData(int command, int arg0, int arg1, String payload) {
		// For OPEN with "shell:ls" the payload is the 9 bytes of "shell:ls\0"; any other command
		// sends the string's bytes as given.
		setWithData(command, arg0, arg1,
				(command == CMD_OPEN ? payload + "\0" : payload).getBytes(StandardCharsets.UTF_8));
	}

	public void setWithData(int command, int arg0, int arg1, byte[] payload) {
		this.command = command;
		this.arg0 = arg0;
		this.arg1 = arg1;
		this.data = payload == null ? new byte[0] : payload;
	}

	public boolean send(ServerLauncher launcher) {
		int checksum = 0;
		for (byte b : data) {
			// Unsigned byte sum: the bytes 0x01 and 0xff add up to 256, since the mask keeps 0xff
			// from counting as -1.
			checksum += b & 0xff;
		}
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(checksum)
				.putInt(command ^ 0xffffffff);
		// Header and payload go as two transfers; a short count on either is a failure and nothing
		// is retried.
		if (launcher.connection.bulkTransfer(launcher.endpointOut, header.array(), HEADER_SIZE,
				TIMEOUT) != HEADER_SIZE) {
			return false;
		}
		return data.length == 0 || launcher.connection.bulkTransfer(launcher.endpointOut, data,
				data.length, TIMEOUT) == data.length;
	}

	/**
	 * Null when a read fails or times out, the magic word does not match, or the length is
	 * negative; the checksum word is read only to move past it.
	 */
	public static AdbMessage receive(ServerLauncher launcher) {
		byte[] header = new byte[HEADER_SIZE];
		if (!read(launcher, header)) {
			return null;
		}
		ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		AdbMessage m = new AdbMessage();
		m.command = bb.getInt();
		m.arg0 = bb.getInt();
		m.arg1 = bb.getInt();
		int length = bb.getInt();
		bb.getInt();
		if (bb.getInt() != (m.command ^ 0xffffffff) || length < 0) {
			return null;
		}
		m.data = new byte[length];
		return read(launcher, m.data) ? m : null;
	}

	/**
	 * Loops since one bulk transfer may return fewer bytes than asked; a count of zero or less
	 * ends the read with the buffer partly filled.
	 */
	private static boolean read(ServerLauncher launcher, byte[] buffer) {
		int offset = 0;
		while (offset < buffer.length) {
			int n = launcher.connection.bulkTransfer(launcher.endpointIn, buffer, offset,
					buffer.length - offset, TIMEOUT);
			if (n <= 0) {
				return false;
			}
			offset += n;
		}
		return true;
	}

	public int getCommand() {
		return command;
	}

	public int getArg0() {
		return arg0;
	}

	public byte[] getData() {
		return data;
	}

	public String getPayload() {
		return new String(data, StandardCharsets.UTF_8);
	}
}
