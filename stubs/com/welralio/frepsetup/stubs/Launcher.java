/*
 * Stand-in for the Android host that starts the app: creates, starts and resumes SetupActivity
 * under Robolectric, lets its main looper run and prints what the screen shows. It does the
 * host's part and no more; no test (run by the README's launcher command through JUnitCore).
 * Settings: -Ddevices lists the products of stand-in devices plugged in before the start (none by
 * default), -Dpermission=deny makes the user deny USB permission (grant by default).
 */
package com.welralio.frepsetup.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welralio.frepsetup.R;
import com.welralio.frepsetup.SetupActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		String[] products = System.getProperty("devices", "").split(",");
		for (int i = 0; i < products.length; i++) {
			if (!products[i].isEmpty()) {
				new StandInDevice(i + 1, products[i], true).plugIn();
			}
		}
		StandInUsbManager.grant = !"deny".equals(System.getProperty("permission", "grant"));
		Activity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		idle();
		printScreen(activity);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void printScreen(Activity activity) {
		System.out.println("[Action bar] " + activity.getActionBar().getTitle());
		System.out.println("[Device]\n" + ((TextView) activity.findViewById(R.id.textView_device)).getText());
		ViewGroup buttons = activity.findViewById(R.id.ll_device);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			System.out.println("[Button] " + ((TextView) buttons.getChildAt(i)).getText());
		}
		System.out.println("[Log]\n" + ((TextView) activity.findViewById(R.id.textView_log)).getText());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println("[Menu] " + item.getTitle() + (item.isCheckable() ? item.isChecked() ? " [x]" : " [ ]" : ""));
		}
	}
}
