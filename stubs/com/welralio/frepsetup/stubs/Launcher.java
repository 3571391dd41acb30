/*
 * Stand-in for the Android host that starts the app: creates, starts and resumes SetupActivity
 * under Robolectric, lets its main looper run and prints what the screen shows. It does the
 * host's part and no more; no test (run by the README's launcher command through JUnitCore).
 * Settings: -Ddevices lists the products of stand-in devices plugged in before the start (none by
 * default), -Dpermission=deny makes the user deny USB permission (grant by default), -Dallow=no
 * makes the phone's user ignore the app's key (yes by default), -Dmenu lists options menu items
 * to select in order by title, "home" pressing the home button and the reset dialog's reset.
 * The app's files and the phones' file systems are kept in target/launcher between runs.
 */
package com.welralio.frepsetup.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welralio.frepsetup.R;
import com.welralio.frepsetup.ServerLauncher;
import com.welralio.frepsetup.SetupActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	static final File HOME = new File("target/launcher");

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws IOException {
		StandInDevice.phones = new File(HOME, "phones");
		String[] products = System.getProperty("devices", "").split(",");
		for (int i = 0; i < products.length; i++) {
			if (!products[i].isEmpty()) {
				new StandInDevice(i + 1, products[i], true).plugIn();
			}
		}
		StandInUsbManager.grant = !"deny".equals(System.getProperty("permission", "grant"));
		StandInAdbd.allow = !"no".equals(System.getProperty("allow", "yes"));
		File appFiles = new File(HOME, "app-files");
		ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class);
		copyKeys(appFiles, controller.get().getApplicationContext().getFilesDir());

		Activity activity = controller.setup().get();
		waitFor(() -> !ServerLauncher.isServerRunning());
		for (String title : System.getProperty("menu", "").split(",")) {
			if (title.isEmpty()) {
				continue;
			}
			System.out.println("[Select] " + title);
			if (title.equals("home")) {
				shadowOf(activity).clickMenuItem(android.R.id.home);
				AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
				System.out.println("[Dialog] " + shadowOf(reset).getTitle() + ": " + shadowOf(reset).getMessage());
				reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				Dialog progress = ShadowDialog.getLatestDialog();
				waitFor(() -> !progress.isShowing());
			} else {
				ShadowToast.reset();
				shadowOf(activity).clickMenuItem(findItem(activity, title).getItemId());
				if (ShadowToast.getTextOfLatestToast() != null) {
					System.out.println("[Toast] " + ShadowToast.getTextOfLatestToast());
				}
			}
			waitFor(() -> !ServerLauncher.isServerRunning());
		}
		printScreen(activity);
		for (StandInDevice phone : StandInDevice.attached.values()) {
			if (phone.adbd != null) {
				System.out.println("[" + phone.serial + " adbd heard] " + String.join(", ", phone.adbd.heard));
			}
		}
		controller.pause().stop().destroy();
		copyKeys(activity.getFilesDir(), appFiles);
	}

	private static void copyKeys(File from, File to) throws IOException {
		to.mkdirs();
		for (String name : new String[] { "adbkey", "adbkey.pub" }) {
			if (new File(from, name).exists()) {
				Files.copy(new File(from, name).toPath(), new File(to, name).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Lets the main looper and the app's threads run until done holds, 5 seconds at most. */
	public static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				break;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The options menu as the action bar shows it. */
	private static RoboMenu optionsMenu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	public static MenuItem findItem(Activity activity, String title) {
		RoboMenu menu = optionsMenu(activity);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
				if (title.equals(item.getSubMenu().getItem(j).getTitle().toString())) {
					return item.getSubMenu().getItem(j);
				}
			}
			if (title.equals(item.getTitle().toString())) {
				return item;
			}
		}
		throw new IllegalArgumentException("No menu item " + title);
	}

	static void printScreen(Activity activity) {
		System.out.println("[Action bar] " + activity.getActionBar().getTitle());
		System.out.println("[Device]\n" + ((TextView) activity.findViewById(R.id.textView_device)).getText());
		ViewGroup buttons = activity.findViewById(R.id.ll_device);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			System.out.println("[Button] " + ((TextView) buttons.getChildAt(i)).getText());
		}
		System.out.println("[Log]\n" + ((TextView) activity.findViewById(R.id.textView_log)).getText());
		RoboMenu menu = optionsMenu(activity);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println("[Menu] " + item.getTitle() + (item.isCheckable() ? item.isChecked() ? " [x]" : " [ ]" : ""));
		}
	}
}
