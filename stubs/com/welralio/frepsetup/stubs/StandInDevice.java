/*
 * Stand-in for the other Android phone, plugged into this host by cable with USB debugging on. It
 * is a UsbDevice with one ADB interface (class 0xff, subclass 0x42, protocol 0x01) and a bulk IN
 * and a bulk OUT endpoint, or, made with adb false, a device without it. Each has its own name,
 * ids, manufacturer, product and serial, so several can be attached at once. It is attached and
 * detached through Robolectric's ShadowUsbManager with the broadcasts the system sends. Its file
 * system is a root folder made from stubs/phone; its adbd serves the connections the app opens.
 */
package com.welralio.frepsetup.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

public class StandInDevice {

	/** Attached stand-ins by device name, where the connections the app opens find them. */
	static final HashMap<String, StandInDevice> attached = new HashMap<>();

	/** Where the stand-in phones keep their file systems; a temporary folder unless set. */
	public static File phones = null;

	public final UsbDevice device;
	public final String serial;
	public final File root;
	/** The adbd serving the latest connection the app opened. */
	public StandInAdbd adbd = null;

	public StandInDevice(int number, String product, boolean adb) {
		serial = String.format("STANDIN%04d", number);
		root = new File(phones != null ? phones
				: RuntimeEnvironment.getTempDirectory().createIfNotExists("phones").toFile(), serial);
		if (!root.exists()) {
			copy(new File("stubs/phone"), root);
		}
		UsbInterface iface = new UsbInterface(0, 0, adb ? "ADB Interface" : "Other",
				adb ? 0xff : 0x03, adb ? 0x42 : 0x01, 0x01);
		iface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 250);
		config.setInterfaces(new UsbInterface[] { iface });
		device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", number), 0x18d1,
				0x4ee0 + number, 0, 0, 0, "StandIn", product, "1.0",
				new UsbConfiguration[] { config }, serial, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
	}

	private static void copy(File from, File to) {
		to.getParentFile().mkdirs();
		try {
			for (Path path : Files.walk(from.toPath()).toArray(Path[]::new)) {
				Files.copy(path, to.toPath().resolve(from.toPath().relativize(path)),
						StandardCopyOption.COPY_ATTRIBUTES);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A new link to the phone's adbd, for a connection the app opened. */
	StandInAdbd connect() {
		adbd = new StandInAdbd(this);
		return adbd;
	}

	static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** Plugged in before the app starts: listed by the USB manager, no broadcast. */
	public StandInDevice plugIn() {
		attached.put(device.getDeviceName(), this);
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
		return this;
	}

	/** Plugged in while the app runs: listed, and the system's attach broadcast sent. */
	public StandInDevice attach() {
		plugIn();
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		return this;
	}

	/** Unplugged: no longer listed, permission gone, the detach broadcast sent. */
	public void detach() {
		attached.remove(device.getDeviceName());
		if (adbd != null) {
			adbd.close();
		}
		shadowOf(usbManager()).removeUsbDevice(device);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
	}

	private void broadcast(String action) {
		RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
	}
}
