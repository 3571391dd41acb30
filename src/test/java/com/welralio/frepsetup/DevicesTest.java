/*
 * Drives SetupActivity under Robolectric with devices plugged in, attached and detached through
 * StandInDevice, and checks the log, the device pane and the row of device buttons. Each test lets
 * any ADB session the start began run to its end, so the views hold their final text. SessionTest
 * shares the static controller and the helpers start, idle, text and line.
 */
package com.welralio.frepsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welralio.frepsetup.stubs.Launcher;
import com.welralio.frepsetup.stubs.StandInAdbd;
import com.welralio.frepsetup.stubs.StandInDevice;
import com.welralio.frepsetup.stubs.StandInUsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	/**
	 * The stub classes' static switches are set back before each test, since a test may turn them
	 * off.
	 */
	@Before
	public void grantAndAllowByDefault() {
		StandInUsbManager.grant = true;
		StandInAdbd.allow = true;
	}

	static ActivityController<SetupActivity> controller;

	static SetupActivity start() {
		controller = Robolectric.buildActivity(SetupActivity.class).setup();
		idle();
		return controller.get();
	}

	static void idle() {
		// Returns once no ServerLauncher session runs, or after Launcher.waitFor's limit of 100
		// rounds; either way the main looper is then idled one more second.
		Launcher.waitFor(() -> !ServerLauncher.isServerRunning());
	}

	static String text(SetupActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String line(SetupActivity activity, int resId, String label) {
		// The expected log line is the resource text, a space, then the device label.
		return activity.getString(resId) + " " + label;
	}

	@Test
	public void scanSelectsAdbDeviceAndSkipsOthers() {
		// Only the device built with true is expected to be found and shown.
		new StandInDevice(1, "Keyboard", false).plugIn();
		StandInDevice phone = new StandInDevice(2, "Pixel", true).plugIn();
		SetupActivity activity = start();

		String label = UsbDeviceInfo.getLabel(phone.device);
		assertTrue(text(activity, R.id.textView_log).startsWith(line(activity, R.string.log_usbfound, label) + "\n"));
		assertTrue(text(activity, R.id.textView_device).contains("Product: Pixel\nSerial: " + phone.serial));
		// A lone ADB device leaves the row of device buttons hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.hsv_devices).getVisibility());
	}

	@Test
	public void permissionGrantedClaimsInterfaceDeniedIsLogged() {
		StandInDevice phone = new StandInDevice(1, "Pixel", true).plugIn();
		String label = UsbDeviceInfo.getLabel(phone.device);
		SetupActivity activity = start();
		String log = text(activity, R.id.textView_log);
		assertTrue(log.contains(line(activity, R.string.log_permitusb, label)));
		assertTrue(log.contains(activity.getString(R.string.log_interfaceconnect)));
		controller.destroy();

		StandInUsbManager.grant = false;
		// Revoking through the shadow makes the second start ask again, and
		// StandInUsbManager.grant set to false makes that request fail.
		shadowOf(activity.getSystemService(android.hardware.usb.UsbManager.class)).revokePermission(phone.device,
				activity.getPackageName());
		activity = start();
		log = text(activity, R.id.textView_log);
		assertTrue(log.contains(line(activity, R.string.log_denyusb, label)));
		assertFalse(log.contains(activity.getString(R.string.log_interfaceconnect)));
	}

	@Test
	public void attachAddsButtonTapSelectsDetachRemoves() {
		StandInDevice first = new StandInDevice(1, "Pixel", true).plugIn();
		SetupActivity activity = start();
		StandInDevice second = new StandInDevice(2, "Galaxy", true).attach();
		idle();

		ViewGroup buttons = activity.findViewById(R.id.ll_device);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hsv_devices).getVisibility());
		assertEquals(2, buttons.getChildCount());
		Button other = null;
		for (int i = 0; i < buttons.getChildCount(); i++) {
			Button button = (Button) buttons.getChildAt(i);
			boolean selected = button.getText().equals(UsbDeviceInfo.getLabel(second.device));
			// The newly attached device is the selected one, drawn with the _f background.
			assertEquals(selected ? R.drawable.btn_plain_black_f : R.drawable.btn_plain_black,
					shadowOf(button.getBackground()).getCreatedFromResId());
			other = selected ? other : button;
		}

		// Tapping the other button selects the first device, and the log then starts with that
		// line.
		other.performClick();
		idle();
		assertTrue(text(activity, R.id.textView_log).startsWith(
				line(activity, R.string.log_deviceselected, UsbDeviceInfo.getLabel(first.device))));
		assertTrue(text(activity, R.id.textView_device).contains("Product: Pixel\n"));

		second.detach();
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.hsv_devices).getVisibility());
		// With one device left the row is hidden again and emptied.
		assertEquals(0, buttons.getChildCount());
	}
}
