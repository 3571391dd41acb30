/*
 * Stand-in for the system's side of UsbManager: Robolectric's ShadowUsbManager plus the permission
 * dialog the system shows on requestPermission. The user's answer is the grant setting; it comes
 * back through the app's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, and a yes
 * grants the permission in the shadow.
 */
package com.welralio.frepsetup.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {

	/** What the user answers in the permission dialog: true taps OK, false cancels. */
	public static boolean grant = true;

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		if (grant) {
			grantPermission(device);
		}
		Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant);
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, answer);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
