/*
 * Runs one ADB session with the device on a claimed USB interface: connects, signs in with the
 * app's key (or offers the public key for the user to allow on the device), opens a shell that
 * starts the server, and logs the shell's output until the stream closes.
 */
package com.welralio.frepsetup;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.charset.StandardCharsets;

public class ServerLauncher {
	private static final int CMD_CNXN = 0x4e584e43; // "CNXN"
	private static final int CMD_AUTH = 0x48545541; // "AUTH"
	private static final int CMD_CLSE = 0x45534c43; // "CLSE"
	private static final int AUTH_TOKEN = 1;
	private static final int AUTH_SIGNATURE = 2;
	private static final int AUTH_RSAPUBLICKEY = 3;

	private static volatile boolean running = false;

	private final UsbSetupActivity activity;
	final UsbDeviceConnection connection;
	UsbEndpoint endpointIn;
	UsbEndpoint endpointOut;
	private final String binDir;
	private final String dataDir;
	private final String serverName;
	private volatile boolean stopRequested = false;
	private Thread worker = null;

	public ServerLauncher(UsbSetupActivity activity, UsbDeviceConnection connection,
			UsbInterface usbInterface, String binDir, String dataDir, String serverName) {
		this.activity = activity;
		this.connection = connection;
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = usbInterface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
					endpointIn = ep;
				} else {
					endpointOut = ep;
				}
			}
		}
		this.binDir = binDir;
		this.dataDir = dataDir;
		this.serverName = serverName;
	}

	public static boolean isServerRunning() {
		return running;
	}

	public boolean start(final boolean forceRestart, final int bootMode) {
		synchronized (ServerLauncher.class) {
			if (running) {
				return false;
			}
			running = true;
		}
		worker = new Thread(new Runnable() {
			public void run() {
				try {
					runSession(forceRestart, bootMode);
				} finally {
					activity.showStatus(0, 0);
					activity.resetRetryTimer();
					running = false;
				}
			}
		}, "ServerLauncher");
		worker.start();
		return true;
	}

	private void runSession(boolean forceRestart, int bootMode) {
		AdbMessage message = new AdbMessage();
		message.setWithData(CMD_CNXN, 0x01000000, 4096, "host::\0");
		if (!message.send(this)) {
			return;
		}
		boolean signed = false;
		boolean keyOffered = false;
		MessageChannel channel = null;
		while (!stopRequested) {
			AdbMessage m = AdbMessage.receive(this);
			if (m == null) {
				// While the user is asked to allow the key on the device, the session waits on
				// until the device answers or a stop is requested.
				if (keyOffered && channel == null) {
					continue;
				}
				return;
			}
			if (channel != null) {
				channel.handleMessage(m, true);
				if (m.getCommand() == CMD_CLSE) {
					return;
				}
			} else if (m.getCommand() == CMD_AUTH && m.getArg0() == AUTH_TOKEN) {
				AdbMessage answer = new AdbMessage();
				if (!signed) {
					signed = true;
					answer.setWithData(CMD_AUTH, AUTH_SIGNATURE, 0,
							activity.getAdbAuth().sign(m.getData()));
				} else {
					answer.setWithData(CMD_AUTH, AUTH_RSAPUBLICKEY, 0,
							(activity.getAdbAuth().readPublicKey() + "\0").getBytes(StandardCharsets.UTF_8));
					activity.showStatus(R.string.status_allowkey, 0);
					keyOffered = true;
				}
				if (!answer.send(this)) {
					return;
				}
			} else if (m.getCommand() == CMD_CNXN) {
				activity.showStatus(0, 0);
				channel = new MessageChannel(this, 1);
				AdbMessage reply = channel.open("shell:" + binDir + serverName + " " + dataDir + " "
						+ bootMode + " " + (forceRestart ? 1 : 0));
				if (reply == null || reply.getCommand() == CMD_CLSE) {
					return;
				}
			}
		}
	}

	// The shell's output, line by line, to the activity's log on its main thread.
	public void logMessage(String text) {
		for (final String line : text.split("\r?\n")) {
			activity.handler.post(new Runnable() {
				public void run() {
					activity.appendLog(line);
				}
			});
		}
	}

	public void requestStop() {
		stopRequested = true;
	}

	public void stop(boolean wait) {
		requestStop();
		Thread t = worker;
		if (t == null) {
			return;
		}
		t.interrupt();
		if (wait) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}
}
