/*
 * Gives the USB setup flow a ServerLauncher built from this activity, the USB connection and
 * interface, two directory paths and a server name.
 */
package com.welralio.frepsetup;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public class SetupActivity extends UsbSetupActivity {

	@Override
	protected ServerLauncher createAdbSession(UsbDeviceConnection usbDeviceConnection, UsbInterface usbInterface) {
		return new ServerLauncher(
				this,
				usbDeviceConnection,
				usbInterface,
				"/data/data/com.x0.welralio.frep/app_bin/",
				"/sdcard/Android/data/com.x0.welralio.frep/files/",
				"strserv");
	}
}
