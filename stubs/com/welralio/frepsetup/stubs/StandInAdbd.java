/*
 * Stand-in for the adbd of a stand-in phone: serves ADB on the connection that the app opens
 * (bulk OUT to it, bulk IN from it). CNXN gets AUTH TOKEN (20 random bytes); a SIGNATURE that
 * verifies against a key in the phone's data/misc/adb/adb_keys gets CNXN, else a new TOKEN; an
 * RSAPUBLICKEY is saved there and gets CNXN when the phone's user allows it. OPEN shell:<command>
 * gets OKAY and runs the command with sh, its absolute paths under the phone's root folder; the
 * output goes back as WRTE messages, each waiting for OKAY, then CLSE.
 */
package com.welralio.frepsetup.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.crypto.Cipher;

public class StandInAdbd {
	static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
			CLSE = 0x45534c43, WRTE = 0x45545257;
	private static final int TOKEN = 1, SIGNATURE = 2, RSAPUBLICKEY = 3;
	/** The SHA-1 DigestInfo prefix that PKCS#1 v1.5 puts before a 20-byte digest. */
	private static final byte[] SHA1_PREFIX = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
			0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

	/** The phone's user in its "Allow USB debugging?" dialog: true taps Allow. */
	public static boolean allow = true;

	/** Each message from the host as "COMMAND arg0 arg1", in order. */
	public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	private final StandInDevice phone;
	private final File adbKeys;
	private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
	private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
	private final Semaphore okay = new Semaphore(0);
	private byte[] chunk = new byte[0];
	private int chunkOffset = 0;
	private byte[] token;
	private int lastStreamId = 0;
	private volatile boolean closed = false;
	private volatile Process shell;

	StandInAdbd(StandInDevice phone) {
		this.phone = phone;
		adbKeys = new File(phone.root, "data/misc/adb/adb_keys");
	}

	/** Bulk IN: waits up to timeout ms for bytes; -1 when none came or the link is down. */
	int read(byte[] buffer, int offset, int length, int timeout) {
		if (chunkOffset == chunk.length) {
			byte[] next;
			try {
				next = closed ? null : toHost.poll(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return -1;
			}
			if (next == null) {
				return -1;
			}
			chunk = next;
			chunkOffset = 0;
		}
		int n = Math.min(length, chunk.length - chunkOffset);
		System.arraycopy(chunk, chunkOffset, buffer, offset, n);
		chunkOffset += n;
		return n;
	}

	/** Bulk OUT: collects the host's bytes and handles each whole message. */
	synchronized int write(byte[] buffer, int offset, int length) {
		if (closed) {
			return -1;
		}
		fromHost.write(buffer, offset, length);
		ByteBuffer bytes = ByteBuffer.wrap(fromHost.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		if (bytes.limit() >= 24 && bytes.limit() >= 24 + bytes.getInt(12)) {
			fromHost.reset();
			if (bytes.getInt(20) == ~bytes.getInt(0)) {
				handle(bytes.getInt(0), bytes.getInt(4), bytes.getInt(8),
						Arrays.copyOfRange(bytes.array(), 24, 24 + bytes.getInt(12)));
			}
		}
		return length;
	}

	/** Unplugged or closed: transfers fail and the shell ends. */
	void close() {
		closed = true;
		endShell();
	}

	private void endShell() {
		okay.release();
		Process p = shell;
		if (p != null) {
			p.destroy();
		}
	}

	/** Puts a message on the way to the host. */
	public synchronized void send(int command, int arg0, int arg1, byte[] data) {
		int checksum = 0;
		for (byte b : data) {
			checksum += b & 0xff;
		}
		sendRaw(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0)
				.putInt(arg1).putInt(data.length).putInt(checksum).putInt(~command).array());
		if (data.length > 0) {
			sendRaw(data);
		}
	}

	/** Puts bytes on the wire to the host as they are, one bulk IN transfer. */
	public synchronized void sendRaw(byte[] bytes) {
		toHost.add(bytes);
	}

	private void handle(int command, int arg0, int arg1, byte[] data) {
		heard.add(new String(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(command).array(),
				StandardCharsets.US_ASCII) + " " + arg0 + " " + arg1);
		String text = new String(data, StandardCharsets.UTF_8).replaceAll("\0+$", "");
		if (command == CNXN || command == AUTH && arg0 == SIGNATURE && !knowsKeyOf(data)) {
			token = new byte[20];
			new SecureRandom().nextBytes(token);
			send(AUTH, TOKEN, 0, token);
		} else if (command == AUTH && (arg0 == SIGNATURE || arg0 == RSAPUBLICKEY && allow && save(text))) {
			send(CNXN, 0x01000000, 4096, ("device::ro.product.model=" + phone.device.getProductName()
					+ ";\0").getBytes(StandardCharsets.UTF_8));
		} else if (command == OPEN && text.startsWith("shell:")) {
			int streamId = ++lastStreamId;
			send(OKAY, streamId, arg0, new byte[0]);
			runShell(text.substring(6), streamId, arg0);
		} else if (command == OPEN) {
			send(CLSE, 0, arg0, new byte[0]);
		} else if (command == OKAY) {
			okay.release();
		} else if (command == CLSE) {
			endShell();
		}
	}

	private boolean knowsKeyOf(byte[] signature) {
		try {
			for (String key : Files.readAllLines(adbKeys.toPath())) {
				if (verifies(key, token, signature)) {
					return true;
				}
			}
		} catch (IOException e) {
		}
		return false;
	}

	private boolean save(String publicKey) {
		adbKeys.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(adbKeys, true)) {
			out.write(publicKey.trim() + "\n");
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void runShell(final String command, final int streamId, final int hostId) {
		okay.drainPermits();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String root = Matcher.quoteReplacement(phone.root.getAbsolutePath() + "/");
				try {
					shell = new ProcessBuilder("sh", "-c", command.replaceAll("(^|\\s)/", "$1" + root))
							.directory(phone.root).redirectErrorStream(true).start();
					InputStream out = shell.getInputStream();
					byte[] buffer = new byte[4096];
					for (int n; !closed && (n = out.read(buffer)) > 0;) {
						send(WRTE, streamId, hostId, Arrays.copyOf(buffer, n));
						okay.acquire();
					}
				} catch (IOException | InterruptedException e) {
				}
				send(CLSE, streamId, hostId, new byte[0]);
			}
		}, "StandInAdbd shell");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * True when signature is the PKCS#1 v1.5 signature of token, as a SHA-1 digest, by the key
	 * in ADB's public key format: base64 of little-endian words (count, n0inv, n, rr, e), a name.
	 */
	public static boolean verifies(String publicKey, byte[] token, byte[] signature) {
		try {
			ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(publicKey.trim().split(" ")[0]))
					.order(ByteOrder.LITTLE_ENDIAN);
			int words = b.getInt();
			b.getInt();
			byte[] n = new byte[words * 4 + 1];
			for (int i = 0; i < words * 4; i++) {
				n[n.length - 1 - i] = b.get();
			}
			b.position(b.position() + words * 4);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(n), BigInteger.valueOf(b.getInt()))));
			byte[] expected = ByteBuffer.allocate(35).put(SHA1_PREFIX).put(token).array();
			return Arrays.equals(expected, rsa.doFinal(signature));
		} catch (Exception e) {
			return false;
		}
	}
}
