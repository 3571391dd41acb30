/*
 * Stand-in for the USB connection the app opens to a stand-in device: claims and releases its
 * interfaces, reads the serial number from the device and carries bulk transfers to and from the
 * device's adbd (OUT to it, IN from it).
 */
package com.welralio.frepsetup.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class StandInConnection {

	@RealObject
	private UsbDeviceConnection realConnection;

	private StandInAdbd adbd = null;

	private StandInDevice standIn() {
		UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
		return StandInDevice.attached.get(device.getDeviceName());
	}

	@Implementation
	protected String getSerial() {
		StandInDevice standIn = standIn();
		return standIn == null ? null : standIn.serial;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return standIn() != null;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface usbInterface) {
		return true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		synchronized (this) {
			StandInDevice standIn = standIn();
			if (adbd == null && standIn != null) {
				adbd = standIn.connect();
			}
		}
		if (adbd == null) {
			return -1;
		}
		return endpoint.getDirection() == UsbConstants.USB_DIR_IN
				? adbd.read(buffer, offset, length, timeout)
				: adbd.write(buffer, offset, length);
	}

	@Implementation
	protected void close() {
		if (adbd != null) {
			adbd.close();
		}
	}
}
