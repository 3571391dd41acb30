/*
 * Runs whole ADB sessions between SetupActivity and the StandInAdbd of a StandInDevice, and checks
 * what that daemon heard, the log's last line, the saved menu options and the key reset. Tests
 * start the activity through DevicesTest.start, pick menu items by title and wait until no session
 * runs. The last test works on ServerLauncher, MessageChannel and AdbMessage alone.
 */
package com.welralio.frepsetup;

import static com.welralio.frepsetup.DevicesTest.start;
import static com.welralio.frepsetup.DevicesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.welralio.frepsetup.stubs.Launcher;
import com.welralio.frepsetup.stubs.StandInAdbd;
import com.welralio.frepsetup.stubs.StandInDevice;
import com.welralio.frepsetup.stubs.StandInUsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Before
	public void grantAndAllowByDefault() {
		StandInUsbManager.grant = true;
		StandInAdbd.allow = true;
	}

	/** The settings are static, as in one app process; each test starts with a new one. */
	@After
	public void resetSettings() {
		ReflectionHelpers.setStaticField(UsbSetupActivity.class, "forceRestart", false);
		ReflectionHelpers.setStaticField(UsbSetupActivity.class, "autoStart", true);
		ReflectionHelpers.setStaticField(UsbSetupActivity.class, "bootMode", 0);
	}

	static void select(SetupActivity activity, int titleId) {
		// Launcher.findItem also searches submenu items, so any item can be picked by its title;
		// the wait lets a session the item started finish.
		shadowOf(activity).clickMenuItem(Launcher.findItem(activity, activity.getString(titleId)).getItemId());
		DevicesTest.idle();
	}

	static String serverLine(StandInDevice phone, int bootMode, int forceRestart) {
		// The line the server command prints last, with the phone's root in front of the data dir,
		// since the StandInAdbd runs shell paths under that root.
		return "strserv started: data dir " + phone.root + "/sdcard/Android/data/com.x0.welralio.frep/files/, boot mode "
				+ bootMode + ", force restart " + forceRestart + "\n";
	}

	@Test
	public void startSetupRunsServerThenSignsWithStoredKey() {
		StandInDevice phone = new StandInDevice(1, "Pixel", true).plugIn();
		SetupActivity activity = start();
		// The first signature is not in adb_keys yet, so the public key is offered (AUTH 3) and,
		// with allow true, saved.
		assertTrue(phone.adbd.heard.contains("AUTH 3 0"));
		assertTrue(text(activity, R.id.textView_log).endsWith(serverLine(phone, 0, 0)));

		select(activity, R.string.menu_startsetup);
		// Now the stored key signs in at once: 16777216 is the 0x01000000 version in
		// ServerLauncher's CNXN, and no AUTH 3 comes before OPEN.
		assertEquals(Arrays.asList("CNXN 16777216 4096", "AUTH 2 0", "OPEN 1 0"), phone.adbd.heard.subList(0, 3));
		assertTrue(text(activity, R.id.textView_log).endsWith(serverLine(phone, 0, 0)));
		assertFalse(ServerLauncher.isServerRunning());
	}

	@Test
	public void stopEndsSessionWaitingForRefusedKey() {
		// The phone's user ignores the key, so the session keeps waiting after offering it.
		StandInAdbd.allow = false;
		StandInDevice phone = new StandInDevice(1, "Pixel", true).plugIn();
		SetupActivity activity = start();
		assertTrue(ServerLauncher.isServerRunning());
		assertEquals(activity.getString(R.string.status_allowkey), text(activity, R.id.textView_device));
		assertFalse(phone.adbd.heard.contains("OPEN 1 0"));
		assertFalse(text(activity, R.id.textView_log).contains("strserv"));

		// Detaching ends the waiting session; attaching again starts a new one that waits the same
		// way, and destroying the activity ends it with no idling in between.
		phone.detach();
		DevicesTest.idle();
		assertFalse(ServerLauncher.isServerRunning());

		phone.attach();
		DevicesTest.idle();
		assertTrue(ServerLauncher.isServerRunning());
		DevicesTest.controller.destroy();
		assertFalse(ServerLauncher.isServerRunning());
	}

	@Test
	public void optionsAreSavedAndReachServer() {
		StandInDevice phone = new StandInDevice(1, "Pixel", true).plugIn();
		SetupActivity activity = start();
		select(activity, R.string.menu_forcerestart);
		select(activity, R.string.menu_bootmode_tmpsock);
		select(activity, R.string.menu_autostart);
		SharedPreferences prefs = activity.getSharedPreferences("starter", 0);
		assertTrue(prefs.getBoolean("forcerestart", false));
		assertFalse(prefs.getBoolean("autostart", true));
		// The tmpsock boot mode is stored as 2 under bootmode2, and the autostart tap turns the
		// default true to false.
		assertEquals(2, prefs.getInt("bootmode2", 0));

		select(activity, R.string.menu_startsetup);
		// Boot mode 2 and force restart 1 reach the server as the shell command's last two words.
		assertTrue(text(activity, R.id.textView_log).endsWith(serverLine(phone, 2, 1)));

		select(activity, R.string.menu_refresh);
		int heard = phone.adbd.heard.size();
		select(activity, R.string.menu_startsetup);
		assertEquals(activity.getString(R.string.toast_retryaftermoment), ShadowToast.getTextOfLatestToast());
		// A start right after refresh is refused with a toast, and the daemon hears nothing new.
		assertEquals(heard, phone.adbd.heard.size());
	}

	@Test
	public void homeButtonResetsKeyPair() throws Exception {
		SetupActivity activity = start();
		File publicKey = new File(activity.getFilesDir(), "adbkey.pub");
		byte[] before = Files.readAllBytes(publicKey.toPath());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.s_dialog_confirm), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reset starts once the main looper turns, showing a progress dialog that the test
		// then waits to close.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		Launcher.waitFor(() -> !progress.isShowing());

		assertFalse(progress.isShowing());
		assertNotEquals(new String(before), new String(Files.readAllBytes(publicKey.toPath())));
		assertTrue(new File(activity.getFilesDir(), "adbkey").length() > 1);
	}

	@Test
	public void messagesWithBadMagicAreRefusedAndChannelAnswersWriteAndClose() {
		StandInDevice phone = new StandInDevice(1, "Pixel", true).plugIn();
		UsbDeviceConnection connection = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)
				.openDevice(phone.device);
		ServerLauncher launcher = new ServerLauncher(null, connection,
				UsbSetupActivity.findAdbInterface(phone.device), "/", "/", "strserv");
		MessageChannel channel = new MessageChannel(launcher, 1);

		// 0x59414b4f is StandInAdbd.OKAY, so the shell stream is open.
		assertEquals(0x59414b4f, channel.open("shell:echo hi").getCommand());
		// A header with WRTE's command word and every other word zero has magic 0, not ~command,
		// so receive returns null.
		phone.adbd.sendRaw(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(0x45545257).array());
		assertNull(AdbMessage.receive(launcher));

		AdbMessage write = AdbMessage.receive(launcher);
		assertEquals("hi\n", write.getPayload());
		channel.handleMessage(write, false);
		// The WRTE is answered with OKAY and the final CLSE with CLSE, both with ids 1 and 1, as
		// the heard list shows.
		channel.handleMessage(AdbMessage.receive(launcher), false);
		assertEquals(Arrays.asList("OPEN 1 0", "OKAY 1 1", "CLSE 1 1"), phone.adbd.heard);
	}
}
