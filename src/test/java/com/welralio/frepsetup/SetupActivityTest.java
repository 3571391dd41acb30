/*
 * Starts SetupActivity with no device and checks the action bar title, the no-device text in the
 * device pane, the usage text as the whole log, and that both key files were made and hold more
 * than one byte.
 */
package com.welralio.frepsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

	@Test
	public void appStartShowsUsageAndNoDeviceAndMakesKeys() {
		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// One second of main looper time runs the tasks the start posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(activity.getText(R.string.app_title), activity.getActionBar().getTitle());
		assertEquals(activity.getText(R.string.nodevice),
				((TextView) activity.findViewById(R.id.textView_device)).getText().toString());
		assertEquals(activity.getUsageText(),
				((TextView) activity.findViewById(R.id.textView_log)).getText().toString());
		assertTrue(new File(activity.getFilesDir(), "adbkey").length() > 1);
		assertTrue(new File(activity.getFilesDir(), "adbkey.pub").length() > 1);
	}
}
