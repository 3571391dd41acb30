/*
 * Finds attached USB devices that expose one specific interface, lets the user pick one, obtains
 * permission, claims the interface, and hands the open connection to a ServerLauncher that a
 * subclass builds. Entries live in a map keyed by the platform device name, and selectedDeviceName
 * points into that map. Attach and detach broadcasts add and remove entries, and the permission
 * broadcast resumes a connect that was waiting. The options menu drives rescans, manual starts and
 * settings saved in SharedPreferences. Log and status text reach their TextViews through runnables
 * posted on a Handler, so a burst of updates causes a single redraw.
 */
package com.welralio.frepsetup;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Declared abstract so that a subclass supplies createAdbSession. Device discovery, permission
 * handling, logging and menus all live in this class.
 */
public abstract class UsbSetupActivity extends Activity {

    /**
     * Static, so the reference outlives a single activity instance. showResetDialog replaces it
     * with a new dialog on each call.
     */
    static Dialog resetDialog = null;

    /**
     * Set to this in onCreate. Device buttons and the key reset progress dialog use it as their
     * Context.
     */
    private Context context = null;

    /** アプリケーション独自のアクション. 権限許可のブロードキャストで使用. */
    static final String permissionAction = UsbSetupActivity.class
            .getCanonicalName() + ".USB_PERMISSION";

    // 2度押し対策
    private long lastAttemptTime = 0;

    // 各種設定項目.
    private static boolean forceRestart = false;
    /**
     * Static like forceRestart and bootMode, so every instance of the activity shares these
     * values. loadPrefs overwrites them in onCreate, and the current values act as defaults when a
     * key is missing.
     */
    private static boolean autoStart = true;
    /**
     * The menu only ever assigns 0, 1, 2 or 4. Any other stored value gets the auto title from
     * bootModeTitle and leaves no submenu item checked.
     */
    static private int bootMode = 0;

    // ログの各行 (最大100行)
    private ArrayList<String> logLines = null;

    // 表示項目.
    private LinearLayout deviceLayout = null;
    /**
     * Holds the row of device buttons. refreshDeviceButtons shows it only when there is more than
     * one entry.
     */
    private HorizontalScrollView devicesScroll = null;
    private TextView deviceText = null;
    private TextView logText = null;
    private ScrollView deviceScroll = null;
    private ScrollView logScroll = null;
    /**
     * Replaced in onCreate with the display density. It converts the 8 dp gap between device
     * buttons into pixels, e.g. 8 * 2.0 = 16 px on a density 2.0 screen.
     */
    private float density = 1.5f; // Load from resource later.

    /**
     * Created in onCreate. getAdbAuth exposes it, and the reset dialog's worker thread asks it to
     * generate new keys.
     */
    private AdbAuth adbAuth = null;
    private UsbManager usbManager = null;
    // デバイスの権限要求イベント保留フラグ
    boolean permissionPending = false;
    // デバイスに権限要求する時に使用
    private PendingIntent permissionIntent = null;

    // 複数デバイス対応
    private HashMap<String, UsbDeviceEntry> devices = null;
    // 選択中のデバイス名
    private String selectedDeviceName = null;

    UsbDeviceEntry activeEntry = null;

    /**
     * Shown by the reset dialog's positive button and dismissed by the KeyReset thread once
     * generateKeys returns.
     */
    ProgressDialog progressDialog = null;

    /**
     * Guards the positive button of the reset dialog. showResetDialog clears it before showing the
     * dialog, and the button handler returns at once while it is true.
     */
    boolean resetBlocked = true;

    /**
     * Activityの待ち受けるブロードキャストメッセージ: デバイスの状態変化(抜き差し).
     */
    BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Attach and detach intents both carry the device as EXTRA_DEVICE. If that extra is
            // missing, either branch returns without touching the list.
            final String action = intent.getAction();
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                if (device == null)
                    return;

                // addDevice first drops any entry with the same name. It then returns null for a
                // device that lacks the matching interface, so such devices are ignored without a
                // log line.
                UsbDeviceEntry entry = addDevice(device);
                if (entry != null) {

                    logFormatted(R.string.log_usbfound, entry.getLabel());

                    // 自動接続フラグ、サーバ停止中によるactivity有効状態

                    if (autoStart && !ServerLauncher.isServerRunning()) {
                        // A newly attached device takes the selection only when auto start is on
                        // and no server is running. Otherwise it is just added to the map.
                        selectedDeviceName = entry.getKey();

                        // The log is cleared before the selection message, so the visible log
                        // describes only the newly chosen device.
                        clearLog();
                        logFormatted(R.string.log_deviceselected, entry.getLabel());

                        // デバイス情報キープ,接続文字列表示
                        showDeviceInfo(entry);

                        // デバイス接続
                        connectDevice(entry);

                    }
                }

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                if (device == null)
                    return;

                // removeDevice returns true when an entry was removed or was the selected one. In
                // that case the info pane is redrawn for the new selection, or shows the no-device
                // text and the usage text when nothing is selected.
                if (removeDevice(device)) {

                    // 選択デバイスの情報を表示し直す。
                    refreshSelectedInfo();

                }

            }
        }
    };

    /**
     * Activityの待ち受けるブロードキャストメッセージ： 権限許可.
     */
    BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Only the activity's own permission action is handled. The receiver is registered
            // with a filter for this action alone.
            if (permissionAction.equals(action)) {

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                        false)) {

                    // The pending flag is cleared on both outcomes so that connectDevice can
                    // request permission again later.
                    permissionPending = false;

                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // The log line is still written when the extra is missing, with a null label.
                    final String label = device == null ? null : UsbDeviceInfo
                            .getLabel(device);

                    logFormatted(R.string.log_permitusb, label);

                    if (device != null) {
                        // A grant starts a connection only when auto start is on, no server is
                        // running, and the granted device is still the selected one. A grant for
                        // any other device is only logged.
                        if (autoStart && !ServerLauncher.isServerRunning()) {

                            String deviceName = device.getDeviceName();
                            if (deviceName != null
                                    && selectedDeviceName != null
                                    && selectedDeviceName.equals(deviceName)) {

                                // The entry is looked up again by name because the map may have
                                // been rebuilt while the permission dialog was open. A missing
                                // entry makes connectDevice log the refresh hint.
                                connectDevice(devices.get(deviceName));
                            }
                        }
                    }
                } else {

                    // A denial also ends the pending state, so the next connect attempt can
                    // request permission again.
                    permissionPending = false;

                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    final String label = device == null ? null : UsbDeviceInfo
                            .getLabel(device);

                    logFormatted(R.string.log_denyusb, label);
                }
            }
        }
    };

    /**
     * 前回の試行から3秒経っていなければトーストを出してfalseを返す。
     */
    private boolean checkRetryDelay(long now) {

        // Example: with lastAttemptTime at 10000, a call at 12500 computes 13000 > 12500 and is
        // refused with a toast. A call at 13000 passes and records 13000 as the new attempt time.
        if ((lastAttemptTime + 3000) > now) {
            Toast.makeText(getApplicationContext(),
                    R.string.toast_retryaftermoment, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Only a call that passes moves the window, so repeated refused presses do not extend the
        // wait.
        lastAttemptTime = now;
        return true;
    }

    /**
     * UsbDeviceに接続する。 前もって権限がなければ要求して終了する。
     * 
     * @param entry
     *            接続するデバイスエントリ
     * @return サーバ起動が通ったかどうか
     */
    private boolean connectDevice(UsbDeviceEntry entry) {

        // An entry closed with forget=true has a null device and interface, so stale entries land
        // here as well.
        if (entry == null || entry.getDevice() == null
                || entry.getUsbInterface() == null) {
            logResource(R.string.log_needrefresh);
            return false;
        }

        // Closing without forgetting stops any session and releases the old interface but keeps
        // the device, interface and key, so the entry can be reopened below.
        if (entry.getConnection() != null) {
            // 前回の接続が残っていれば閉じる。
            entry.close(false);
        }

        // Without permission the method only starts the request and returns false. After a grant,
        // the permission receiver calls connectDevice again.
        if (!usbManager.hasPermission(entry.getDevice())) {

            // 要求済みは権限許可 or 拒否まで試行しない
            if (permissionPending)
                return false;

            // 直近の scanDevices 後にデバイスが変更された
            if (!usbManager.getDeviceList().containsValue(entry.getDevice())) {

                // A device the manager no longer lists is refused here, and the user is told to
                // refresh.
                logResource(R.string.log_deviceunmatch);
                return false;
            }

            // Set before the request so that a second connect while the system dialog is open
            // returns early instead of stacking requests.
            permissionPending = true;
            usbManager.requestPermission(entry.getDevice(), permissionIntent);

            return false;
        }

        UsbDeviceConnection connection;
        try {
            // openDevice may throw or return null. Both paths log a failure and leave the entry
            // without a connection.
            connection = usbManager.openDevice(entry.getDevice());

        } catch (Exception e) {
            logFormatted(R.string.log_failusbopen, e.getMessage());
            return false;
        }

        // claimInterface with force=true detaches any kernel driver bound to the interface before
        // claiming it.
        if (connection == null
                || !connection.claimInterface(entry.getUsbInterface(), true)) {
            if (connection != null)
                connection.close();
            logResource(R.string.log_failinterface);
            return false;
        }

        // The connection is stored before the session is built. A later close, including the one
        // removeDevice makes on detach, then releases the interface even if session creation
        // fails.
        entry.setConnection(connection);
        logResource(R.string.log_interfaceconnect);
        // Redrawn now so that the description is built with the open connection rather than with
        // null.
        showDeviceInfo(entry);

        // デバイス接続成功。
        try {
            // Any exception from the subclass factory is treated the same as a null result.
            entry.setAdbSession(createAdbSession(entry.getConnection(),
                    entry.getUsbInterface()));
        } catch (Exception e) {
            entry.setAdbSession(null);
        }
        if (entry.getAdbSession() == null) {
            logResource(R.string.log_failadbdevice);
            return false;
        }

        // adbサーバの起動準備.
        try {
            // Interruption is ignored; the pause is best effort.
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }

        // --- サーバ開始
        if (!entry.getAdbSession().start(forceRestart, bootMode)) {
            // サーバの起動に失敗
            logResource(R.string.log_failanotherprocess);
            // start receives the saved forceRestart flag and bootMode. A false return leaves the
            // connection and session on the entry, and the next close releases them.
            return false;
        }

        // デバイス開始。
        logResource(R.string.log_startsetup);
        // True is returned only on this path. Every earlier exit returns false, including a
        // pending permission request.
        return true;
    }

    /**
     * デバイスボタン押下時: 選択デバイスを切り替え、自動起動なら接続する。
     */
    private View.OnClickListener deviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v instanceof Button) {

                // The tag set by createDeviceButton carries the entry key. Clicks on the device
                // that is already selected are ignored.
                String deviceName = getButtonDeviceName(v);
                if (deviceName != null
                        && (selectedDeviceName == null || !selectedDeviceName
                                .equals(deviceName))) {

                    // 動作中には一切触らない
                    if (ServerLauncher.isServerRunning())
                        return;

                    // The log is cleared even when the tagged entry has vanished, because the else
                    // branch below only rebuilds the buttons.
                    clearLog();

                    UsbDeviceEntry entry = devices.get(deviceName);
                    if (entry != null) {

                        selectedDeviceName = entry.getKey();
                        logFormatted(R.string.log_deviceselected, entry.getLabel());

                        // デバイス情報表示
                        showDeviceInfo(entry);

                        // 自動起動における動作
                        if (autoStart) {

                            // デバイス接続
                            connectDevice(entry);
                        }
                    } else {

                        // A button can outlive its entry after a detach. Rebuilding the row drops
                        // such buttons, or hides the row when at most one entry is left.
                        refreshDeviceButtons();
                    }
                }
            }
        }
    };

    /**
     * デバイスエントリ用のボタンを作る。
     */
    private Button createDeviceButton(UsbDeviceEntry entry) {

        // The three-argument constructor applies the theme attribute myButtonStyle as the default
        // style.
        Button button = new Button(context, null, R.attr.myButtonStyle);

        // A null entry yields a bare button with no tag or listener. refreshDeviceButtons only
        // passes non-null entries.
        if (entry != null) {
            button.setTag(entry.getKey());
            button.setOnClickListener(deviceClickListener);
            button.setText(entry.getLabel());
        }

        return button;
    }

    /**
     * Returns the String tag of a Button, which is the entry key set in createDeviceButton. It
     * returns null for a null view, a view that is not a button, or a tag of another type.
     */
    private static String getButtonDeviceName(View v) {

        if (v == null)
            return null;

        if (v instanceof Button) {

            Object tag = v.getTag();

            if (tag instanceof String) {

                return (String) tag;
            }
        }

        return null;
    }

    /**
     * 接続済デバイスを切断済にする。
     *
     * 選択済デバイスと一致すれば次のデバイスを選択する。
     * 
     * @param device
     * @return 一覧から削除したか、選択中のデバイスだった場合true
     */
    private synchronized boolean removeDevice(UsbDevice device) {

        // Entries are matched by their stored key, and the loop stops at the first entry whose key
        // equals the detached device's name.
        if (device == null)
            return false;

        String deviceName = device.getDeviceName();
        if (deviceName == null)
            return false;

        // 未接続扱いにしたデバイスを取得する。存在すれば切断。
        boolean result = false;
        for (Iterator<UsbDeviceEntry> iter = devices.values().iterator(); iter
                .hasNext();) {

            UsbDeviceEntry curDevice = iter.next();

            // デバイス名が一致
            if (curDevice != null && curDevice.getKey() != null
                    && curDevice.getKey().equals(deviceName)) {

                // 切断
                curDevice.close(true);

                // 一覧から削除
                iter.remove();

                // result only records a removal. The selection branch below returns true on its
                // own, even when no entry matched.
                result = true;

                break;
            }
        }

        // 選択済かどうか
        if (selectedDeviceName != null && selectedDeviceName.equals(deviceName)) {

            // 選択済デバイスを未選択
            selectedDeviceName = null;

            // The next selection is the first non-null key in HashMap iteration order, which has
            // no fixed relation to attach order. With an empty map the selection stays null and
            // the log is left unchanged.
            for (String entryName : devices.keySet()) {

                if (entryName == null) {
                    continue;
                }

                // 次に有効なデバイスエントリを取得
                selectedDeviceName = entryName;

                // The key came from the same map, but the label is still guarded against a null
                // entry.
                UsbDeviceEntry entry = devices.get(entryName);

                final String label = entry == null ? null : entry.getLabel();

                // ロギングクリア
                clearLog();
                logFormatted(R.string.log_deviceselected, label);

                break;
            }

            return true;
        }

        return result;
    }

    /**
     * 既存のエントリを削除してから、ADBインタフェースがあれば新規登録する。
     * 
     * @param device
     * @return 登録したエントリ、登録しなければnull
     */
    private synchronized UsbDeviceEntry addDevice(UsbDevice device) {

        // Example: an attach for a name already in the map first closes and removes the old entry.
        // If that entry was selected, the selection moves to another entry or becomes null before
        // the new entry is stored.
        if (device == null)
            return null;

        String deviceName = device.getDeviceName();
        if (deviceName == null)
            return null;

        // 重複登録はできない。
        removeDevice(device);

        // ADBインタフェースが無ければ登録しない
        UsbInterface iface = findAdbInterface(device);
        // Devices without the matching interface are not stored. Because removeDevice has already
        // run, any older entry under the same name is gone as well.
        if (iface == null)
            return null;

        UsbDeviceEntry entry = new UsbDeviceEntry(deviceName, device, iface);
        // The entry key equals deviceName, so the map is keyed by the platform device name, just
        // as in scanDevices.
        devices.put(entry.getKey(), entry);

        return entry;
    }

    /**
     * Device 通信に必須のINTERFACEを取得する。
     */
    static UsbInterface findAdbInterface(UsbDevice device) {

        if (device == null) {
            return null;
        }

        // Returns the first interface whose class, subclass and protocol equal 0xff, 0x42 and 0x01
        // in that order. Later matching interfaces are never considered, and a device with no
        // interfaces gives null.
        final int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {

            UsbInterface icurrent = device.getInterface(i);

            if (icurrent.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                    && icurrent.getInterfaceSubclass() == 0x42
                    && icurrent.getInterfaceProtocol() == 0x01) {

                return icurrent;

            }
        }
        return null;
    }

    /**
     * UsbDevice情報を描画する。
     */
    private void showDeviceInfo(UsbDeviceEntry entry) {

        // default color/style of device notice text.
        deviceText.setTextColor(Color.GRAY);
        // The plain style is applied first so that a bold status from updateStatusRunnable does
        // not carry over to new device info.
        deviceText.setTypeface(null, Typeface.NORMAL);

        if (entry == null) {

            deviceScroll.fullScroll(ScrollView.FOCUS_UP);
            logScroll.fullScroll(ScrollView.FOCUS_UP);
            deviceText.setText(R.string.nodevice);
            // The usage text replaces the log without touching logLines, so the next appendLog or
            // clearLog redraws from the stored lines. The button row is not refreshed on this
            // path.
            logText.setText(getUsageText());
            statusText = "";
            defaultInfoText = "";
            return;
        }

        // The placeholder stays when the entry has no device or the description comes back null.
        defaultInfoText = "(No Device Info)";

        if (entry.getDevice() != null) {

            String info = UsbDeviceInfo.getDescription(entry.getDevice(),
                    entry.getConnection());
            if (info != null) {
                defaultInfoText = info;
            }
        }

        deviceScroll.fullScroll(ScrollView.FOCUS_UP);
        // Pending status text is dropped so that the next run of updateStatusRunnable shows this
        // info instead. The button row is refreshed right after, so highlights follow the
        // displayed entry.
        statusText = "";
        deviceText.setText(defaultInfoText);

        // デバイス選択状態における選択デバイス表示.
        refreshDeviceButtons();
    }

    /**
     * Written by showStatus and showDeviceInfo, and read by updateStatusRunnable on the handler's
     * thread.
     */
    private String statusText = "";
    /**
     * The last device description, shown whenever no status text is set. It is emptied when no
     * device is selected.
     */
    private String defaultInfoText = "";

    /**
     * statusText があれば強調表示し、無ければデバイス情報を表示する。
     */
    final Runnable updateStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // Non-empty status text wins and is drawn white in bold italic. Empty or null text
            // falls back to the grey normal info text, matching the style showDeviceInfo applies.
            if (statusText != null && statusText.length() > 0) {
                deviceText.setTextColor(Color.WHITE);
                deviceText.setTypeface(null, Typeface.BOLD_ITALIC);
                deviceText.setText(statusText);

            } else {
                deviceText.setTextColor(Color.GRAY);
                deviceText.setTypeface(null, Typeface.NORMAL);
                deviceText.setText(defaultInfoText);
            }
            deviceScroll.fullScroll(ScrollView.FOCUS_UP);
        }
    };

    private void loadPrefs() {
        // Each key falls back to the current static value. On a first run that means the field
        // initialisers: forceRestart false, autoStart true, bootMode 0.
        if (prefs != null) {
            forceRestart = prefs.getBoolean("forcerestart", forceRestart);
            autoStart = prefs.getBoolean("autostart", autoStart);
            // The key bootmode2 is written under the same name in savePrefs, so the two must
            // change together.
            bootMode = prefs.getInt("bootmode2", bootMode);
        }
    }

    private void savePrefs() {
        if (prefs != null) {
            // commit writes synchronously and its result is ignored. All three values are written
            // together on every toggle.
            prefs.edit().putBoolean("forcerestart", forceRestart)
                    .putBoolean("autostart", autoStart)
                    .putInt("bootmode2", bootMode).commit();
        }
    }

    private CharSequence bootModeTitle() {
        // Joins the menu caption with the name of the current mode, e.g. bootMode 2 gives the
        // caption followed by the tmpsock string. Any value other than 1, 2 or 4 maps to the auto
        // string.
        String title = this.getText(R.string.menu_bootmode).toString();
        title += this.getText(
                bootMode == 1 ? R.string.menu_bootmode_appsock
                        : bootMode == 2 ? R.string.menu_bootmode_tmpsock
                                : bootMode == 4 ? R.string.menu_bootmode_fifoport
                                        : R.string.menu_bootmode_auto)
                .toString();
        return title;
    }

    /**
     * 鍵のリセットを行うAlertDialog.
     */
    private void showResetDialog() {

        // A new dialog is built on every call and stored in the static field. Only the positive
        // button does any work.
        resetDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.s_dialog_confirm)
                .setMessage(R.string.s_dialog_renewwarn)
                .setCancelable(true)
                .setPositiveButton(R.string.s_dialog_resetkey,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (resetBlocked)
                                    return;
                                // The progress dialog is indeterminate and not cancelable, so it
                                // stays until the worker thread dismisses it.
                                progressDialog = ProgressDialog.show(context,
                                        "",
                                        getText(R.string.s_dialog_progress),
                                        true, false, null);
                                // Key generation runs on a separate thread named KeyReset so the
                                // UI thread keeps responding. dismiss is then called from that
                                // thread.
                                final Thread thread = new Thread(null,
                                        new Runnable() {
                                            public void run() {
                                                adbAuth.generateKeys();
                                                progressDialog.dismiss();
                                            }
                                        }, "KeyReset");
                                thread.start();
                            }
                        })
                .setNegativeButton(R.string.s_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).create();
        resetBlocked = false;
        resetDialog.show();
    }

    /**
     * (main) Initialize myself.
     *
     * 接続済の全てのデバイスをリストに登録する。
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setTitle(R.string.app_title);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // On ICE_CREAM_SANDWICH and later the home button is enabled without the up arrow,
            // while older versions show it as up. Either way a tap reaches onOptionsItemSelected
            // as android.R.id.home, which opens the key reset dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                actionBar.setHomeButtonEnabled(true);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // Must be set before any device button or dialog is created, since both use this field.
        context = this;

        // 鍵の管理.
        adbAuth = new AdbAuth(this);

        // 権限要求その他の準備
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // The map must exist before scanDevices runs and before the receivers are registered,
        // because those can reach it.
        devices = new HashMap<String, UsbDeviceEntry>();

        // Preferences are loaded here so that the static flags hold saved values before the first
        // scan decides whether to auto-connect.
        prefs = getSharedPreferences("starter", MODE_PRIVATE);
        loadPrefs();

        // デバイス情報表示
        deviceText = findViewById(R.id.textView_device);

        // デバイス選択ボタンの親
        deviceLayout = findViewById(R.id.ll_device);

        // デバイス選択ボタンのスクロール
        devicesScroll = findViewById(R.id.hsv_devices);

        // ログを表示するTextView
        logText = findViewById(R.id.textView_log);

        deviceScroll = findViewById(R.id.scrollView_device);
        logScroll = findViewById(R.id.scrollView_log);

        // 初期表示は使い方
        logText.setText(getUsageText());

        // Creating the list enables logging. The log methods return without effect while it is
        // null.
        logLines = new ArrayList<String>(100);

        // 画面密度
        density = getResources().getDisplayMetrics().density;

        // デバイスの抜き差し受信ハンドラ登録
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Receivers are registered only after every view and the map exist, and onDestroy
        // unregisters them.
        registerReceiver(deviceReceiver, filter);

        // 権限許可受信ハンドラ登録
        filter = new IntentFilter(permissionAction);
        // The PendingIntent built next broadcasts permissionAction, which this receiver matches,
        // so the user's permission answer comes back here. The scan that follows can already
        // trigger a permission request.
        registerReceiver(permissionReceiver, filter);

        // 権限許可ののちに呼び出されるイベント
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
                permissionAction), 0);

        // 接続済デバイスの検索
        scanDevices();
    }

    /**
     * 全デバイスを切断して一覧から削除する。
     */
    void closeAllDevices() {

        // Each entry is closed with forget=true, which stops its session and releases its
        // interface. It is then removed through the iterator, so the map can change during the
        // loop without a ConcurrentModificationException.
        for (Iterator<UsbDeviceEntry> iter = devices.values().iterator(); iter
                .hasNext();) {

            UsbDeviceEntry entry = iter.next();
            if (entry != null)
                entry.close(true);

            // 一覧から削除
            iter.remove();
        }
        // The selection is cleared so that scanDevices can pick the first matching device afresh.
        selectedDeviceName = null;
    }

    /**
     * (main) 終了時に独自処理を行う。
     *
     * エントリデータの開放。
     */
    @Override
    protected void onDestroy() {

        // Sessions and interfaces are released before the receivers are unregistered and the
        // superclass tears down.
        closeAllDevices();

        unregisterReceiver(permissionReceiver);
        unregisterReceiver(deviceReceiver);

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Menu ids start at 1. The boot mode items follow the submenu id, so BOOTMODE_AUTO is 6 and
     * BOOTMODE_FIFOPORT is 9.
     */
    static final private int MENU_BASE = 1;
    static final private int RETRY_MENU = MENU_BASE + 0;
    static final private int START_MENU = MENU_BASE + 1;
    static final private int FORCE_MENU = MENU_BASE + 2;
    static final private int AUTO_MENU = MENU_BASE + 3;
    static final private int MENU_BOOTMODE = MENU_BASE + 4;
    static final private int BOOTMODE_AUTO = MENU_BOOTMODE + 1;
    static final private int BOOTMODE_APPSOCK = MENU_BOOTMODE + 2;
    static final private int BOOTMODE_TMPSOCK = MENU_BOOTMODE + 3;
    static final private int BOOTMODE_FIFOPORT = MENU_BOOTMODE + 4;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Refresh and start appear in the action bar when there is room. The two toggles and the
        // boot mode submenu always stay in the overflow.
        MenuItem retry = menu.add(0, RETRY_MENU, 0, R.string.menu_refresh);
        retry.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        retry.setIcon(R.drawable.ic_menu_refresh);

        MenuItem setup = menu.add(0, START_MENU, 0, R.string.menu_startsetup);
        setup.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        setup.setIcon(R.drawable.ic_setup);

        MenuItem force = menu.add(0, FORCE_MENU, 0, R.string.menu_forcerestart);
        force.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        force.setCheckable(true);
        force.setChecked(forceRestart);

        MenuItem auto = menu.add(0, AUTO_MENU, 0, R.string.menu_autostart);
        auto.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        auto.setCheckable(true);
        auto.setChecked(autoStart);

        // The submenu title includes the current mode and is refreshed in onPrepareOptionsMenu.
        // Its four items are each checkable on their own rather than as a group, so each check
        // mark is set from bootMode.
        final SubMenu bootmodemenu = menu.addSubMenu(0, MENU_BOOTMODE, 0,
                bootModeTitle());
        MenuItem bootmodeauto = bootmodemenu.add(0, BOOTMODE_AUTO, 0,
                R.string.menu_bootmode_auto);
        bootmodeauto.setCheckable(true);
        bootmodeauto.setChecked(bootMode == 0);

        MenuItem bootmodeapp = bootmodemenu.add(0, BOOTMODE_APPSOCK, 0,
                R.string.menu_bootmode_appsock);
        bootmodeapp.setCheckable(true);
        bootmodeapp.setChecked(bootMode == 1);

        MenuItem bootmodetmp = bootmodemenu.add(0, BOOTMODE_TMPSOCK, 0,
                R.string.menu_bootmode_tmpsock);
        bootmodetmp.setCheckable(true);
        bootmodetmp.setChecked(bootMode == 2);

        MenuItem bootmodefifoport = bootmodemenu.add(0, BOOTMODE_FIFOPORT, 0,
                R.string.menu_bootmode_fifoport);
        bootmodefifoport.setCheckable(true);
        bootmodefifoport.setChecked(bootMode == 4);

        return true;
    }

    /**
     * Activityのpropertyを見てメニューのチェック状態を制御。
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (menu != null) {

            // Walks the top-level items and the boot mode submenu and reapplies the check marks
            // and title from the static fields, which change in onOptionsItemSelected after the
            // menu is built.
            for (int i = 0, size = menu.size(); i < size; i++) {

                MenuItem mi = menu.getItem(i);

                int menuId = mi.getItemId();
                switch (menuId) {

                case FORCE_MENU:
                    mi.setChecked(forceRestart);
                    break;
                case AUTO_MENU:
                    mi.setChecked(autoStart);
                    break;
                case MENU_BOOTMODE:
                    mi.setTitle(bootModeTitle());
                    SubMenu ssm = mi.getSubMenu();
                    if (ssm != null) {
                        for (int j = 0; j < ssm.size(); ++j) {
                            MenuItem subitem = ssm.getItem(j);
                            switch (subitem.getItemId()) {

                            case BOOTMODE_AUTO:
                                subitem.setChecked(bootMode == 0);
                                break;
                            case BOOTMODE_APPSOCK:
                                subitem.setChecked(bootMode == 1);
                                break;
                            case BOOTMODE_TMPSOCK:
                                subitem.setChecked(bootMode == 2);
                                break;
                            case BOOTMODE_FIFOPORT:
                                subitem.setChecked(bootMode == 4);
                            }
                        }
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * メニューの押下イベントをとって処理。
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        switch (id) {

        case RETRY_MENU:

            if (!checkRetryDelay(System.currentTimeMillis()))
                return true;

            // scanDevices returns false only while a server is running, and the user is told that
            // with a toast.
            boolean deviceUsed = scanDevices();

            if (!deviceUsed)
                Toast.makeText(getApplicationContext(),
                        R.string.toast_retryaftercurrentprocess,
                        Toast.LENGTH_SHORT).show();
            return true;

        case START_MENU:

            if (!checkRetryDelay(System.currentTimeMillis()))
                return true;

            // logResource(0) appends an empty line, separating this attempt from earlier log
            // output.
            logResource(0);

            // 動作中には一切触らない
            if (ServerLauncher.isServerRunning()) {

                Toast.makeText(getApplicationContext(),
                        R.string.toast_retryaftercurrentprocess,
                        Toast.LENGTH_SHORT).show();
                return true;
            }

            // A null selection means no matching device was found, so the command does nothing.
            if (selectedDeviceName != null) {

                // Connects whatever the auto start flag says; permission may still have to be
                // requested first.
                connectDevice(devices.get(selectedDeviceName));
            }
            return true;

        case FORCE_MENU:
            // Toggles are saved at once. onPrepareOptionsMenu refreshes the check mark the next
            // time the menu opens.
            forceRestart = !forceRestart;
            savePrefs();
            return true;

        case AUTO_MENU:
            autoStart = !autoStart;
            savePrefs();
            return true;

        // The submenu offers only 0, 1, 2 and 4, so mode 3 is never assigned.
        case BOOTMODE_AUTO:
            bootMode = 0;
            savePrefs();
            return true;
        case BOOTMODE_APPSOCK:
            bootMode = 1;
            savePrefs();
            return true;
        case BOOTMODE_TMPSOCK:
            bootMode = 2;
            savePrefs();
            return true;
        case BOOTMODE_FIFOPORT:
            bootMode = 4;
            savePrefs();
            return true;

        case android.R.id.home:
            // 鍵のリセット確認
            showResetDialog();
            // Breaks to the superclass call after opening the dialog, while every other case
            // returns true and consumes the event.
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /** ADBサーバを起動するインスタンスを作る。 */
    protected abstract ServerLauncher createAdbSession(
            UsbDeviceConnection connection, UsbInterface usbInterface);

    /**
     * Created while the activity's fields are initialised on its main thread, so every posted
     * runnable updates views on that thread.
     */
    Handler handler = new Handler();

    /**
     * 接続済デバイスを検索し直す。
     * 
     * @return サーバ動作中ならfalse
     */
    private synchronized boolean scanDevices() {

        // Nothing is rebuilt while a server runs, so a rescan never closes an active connection.
        if (ServerLauncher.isServerRunning())
            return false;

        // 全てのデバイスを切断する
        closeAllDevices();

        StringBuilder foundLabels = null;

        // Iteration follows the manager's map order, so which device is selected first does not
        // depend on plug order.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        for (Iterator<String> iter = deviceList.keySet().iterator(); iter
                .hasNext();) {

            String deviceName = iter.next();
            UsbDevice usbDevice = deviceList.get(deviceName);

            UsbInterface iface = findAdbInterface(usbDevice);
            if (iface == null) {
                continue;
            }

            // The log is cleared for each matching device, so the found message written after the
            // loop becomes the first line.
            clearLog();

            final UsbDeviceEntry entry = new UsbDeviceEntry(deviceName,
                    usbDevice, iface);
            devices.put(entry.getKey(), entry);

            if (selectedDeviceName == null) {
                selectedDeviceName = entry.getKey();
            }

            // Labels are joined with single spaces. Two devices give one line: the found message,
            // a space, the first label, a space, the second label.
            if (foundLabels == null) {
                // 先頭書き込み
                foundLabels = new StringBuilder(entry.getLabel());
            } else {
                foundLabels.append(" ").append(entry.getLabel());
            }
        }

        if (foundLabels != null) {

            logFormatted(R.string.log_usbfound, foundLabels.toString());
        }

        // With no matching device selectedDeviceName stays null, devices.get(null) returns null,
        // and showDeviceInfo shows the no-device view.
        UsbDeviceEntry selectedEntry = devices.get(selectedDeviceName);

        // デバイス情報表示
        showDeviceInfo(selectedEntry);

        // 自動起動における動作
        if (autoStart && selectedEntry != null) {

            // サーバ停止中によるactivity有効状態
            if (!ServerLauncher.isServerRunning()) {

                // デバイス接続
                connectDevice(selectedEntry);
            }
        }

        // Returns true even when nothing was found; false is kept for the running-server case.
        return true;
    }

    /**
     * デバイス選択ボタンを更新する。 デバイスが2台以上の時だけ表示する。
     */
    private void refreshDeviceButtons() {

        // With zero or one entry the row is hidden and emptied, so a single device appears only in
        // the info pane.
        if (devices.size() > 1) {

            ArrayList<Button> buttons = new ArrayList<Button>();

            for (Iterator<UsbDeviceEntry> iter = devices.values().iterator(); iter
                    .hasNext();) {

                UsbDeviceEntry entry = iter.next();
                if (entry == null)
                    continue;

                String key = entry.getKey();
                if (key == null)
                    continue;

                Button button = null;

                // 既存から再利用
                int childCnt = deviceLayout.getChildCount();

                // Existing buttons are reused by matching their tag to the entry key, which keeps
                // their listener and text.
                for (int i = 0; i < childCnt; i++) {

                    View v = deviceLayout.getChildAt(i);

                    String buttonDeviceName = getButtonDeviceName(v);
                    if (buttonDeviceName != null && buttonDeviceName.equals(key)
                            && v instanceof Button) {

                        button = (Button) v;
                        break;
                    }
                }

                // 無ければ新しく作る.
                if (button == null) {
                    button = createDeviceButton(entry);
                }

                // どっちにしても選択状態を反映.
                int backgroundId = key != null && selectedDeviceName != null
                        && key.equals(selectedDeviceName) ? R.drawable.btn_plain_black_f
                        : R.drawable.btn_plain_black;

                // The selected key gets the btn_plain_black_f background and all others get
                // btn_plain_black, on both reused and new buttons.
                button.setBackgroundResource(backgroundId);
                buttons.add(button);
            }

            // All children are removed before re-adding. This drops buttons of entries no longer
            // in the map and orders the row by map iteration.
            deviceLayout.removeAllViews();

            // レイアウトを組み換え
            int count = 0;
            for (Button button : buttons) {

                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                if (button != null) {
                    deviceLayout.addView(button, lp);

                    ViewGroup.MarginLayoutParams dp = (ViewGroup.MarginLayoutParams) button
                            .getLayoutParams();

                    // Reads back the params the layout stored for the button. Every button after
                    // the first gets a left margin, e.g. 8 * 1.5 = 12 px at density 1.5.
                    if (count > 0) {

                        // 余白を調節する。
                        int margin = (int) (8.0f * density);

                        dp.setMargins(margin, 0, 0, 0);
                    }

                    button.setLayoutParams(dp);
                    count++;
                }
            }

            devicesScroll.setVisibility(View.VISIBLE);

        } else {

            devicesScroll.setVisibility(View.GONE);

            // 単一デバイスならviewは非表示
            deviceLayout.removeAllViews();
        }
    }

    /**
     * A null selection and a removed one both pass null to showDeviceInfo, which then shows the
     * no-device text.
     */
    private void refreshSelectedInfo() {

        UsbDeviceEntry currentEntry = selectedDeviceName == null ? null
                : devices.get(selectedDeviceName);

        // デバイス情報表示
        showDeviceInfo(currentEntry);
    }

    /**
     * Assigned in onCreate. loadPrefs and savePrefs do nothing while it is null.
     */
    SharedPreferences prefs = null;

    /**
     * Stores the status text and replaces any pending update with one that runs after milliSec;
     * resId 0 clears the status. Example: showStatus(id, 500) followed by showStatus(0, 0) shows
     * only the info text, because the first post is removed.
     */
    public void showStatus(int resId, long milliSec) {

        statusText = resId == 0 ? "" : getText(resId).toString();

        handler.removeCallbacks(updateStatusRunnable);
        handler.postDelayed(updateStatusRunnable, milliSec);
    }

    /**
     * Resource id 0 logs an empty line instead of looking up a resource.
     */
    void logResource(int resId) {

        if (logLines == null) {
            return;
        }

        appendLog(resId == 0 ? "" : getResources().getString(resId));
    }

    /**
     * With resId 0 only the label is logged. Otherwise the line is the resolved text, a space, and
     * the label.
     */
    void logFormatted(int resId, String label) {

        if (logLines == null) {
            return;
        }

        appendLog(resId == 0 ? label : getResources().getString(resId) + " "
                + label);
    }

    /**
     * Keeps at most 100 lines: when 100 are stored, the oldest is dropped before adding. Each call
     * restarts a 20 ms timer, so a burst of lines redraws the view once.
     */
    void appendLog(CharSequence message) {

        if (logLines == null) {
            return;
        }

        if (logLines.size() >= 100) {
            logLines.remove(0);
        }

        if (message == null) {
            logLines.add("");
        } else {
            logLines.add(message.toString());
        }

        handler.removeCallbacks(refreshLogRunnable);
        handler.postDelayed(refreshLogRunnable, 20);
    }

    void logNothing(String message) {
    }

    /**
     * Redraws the whole log from logLines, then schedules the scroll to the bottom 100 ms later,
     * replacing any scroll still pending.
     */
    private Runnable refreshLogRunnable = new Runnable() {
        @Override
        public void run() {

            logText.setText(getLogText());

            // 表示更新後にログを末尾までスクロール
            handler.removeCallbacks(scrollLogRunnable);
            handler.postDelayed(scrollLogRunnable, 100);
        }
    };

    /**
     * Returns the key manager created in onCreate, or null before onCreate has run.
     */
    public AdbAuth getAdbAuth() {
        return adbAuth;
    }

    /**
     * Zeroing the timestamp lets the next checkRetryDelay call pass at once, since 0 + 3000 is
     * below any current time.
     */
    public void resetRetryTimer() {
        lastAttemptTime = 0;
    }

    /**
     * Joins the lines with a newline after each one, including the last. An empty or missing list
     * gives an empty string.
     */
    String getLogText() {

        String ret = "";

        if (logLines != null && logLines.size() > 0) {

            StringBuilder sb = new StringBuilder();
            for (int i = 0, size = logLines.size(); i < size; i++) {

                sb.append(logLines.get(i)).append("\n");
            }

            ret = sb.toString();
        }

        return ret;
    }

    /**
     * Empties the list and schedules a redraw, which shows an empty log unless new lines arrive
     * within the 20 ms window.
     */
    void clearLog() {

        if (logLines == null) {
            return;
        }

        logLines.clear();
        handler.removeCallbacks(refreshLogRunnable);
        handler.postDelayed(refreshLogRunnable, 20);
    }

    /**
     * Joins the usage strings in a fixed order with no separators, with the debug text after the
     * first. Being protected, a subclass can replace it.
     */
    protected String getUsageText() {

        String result;
        result = getText(R.string.usage1).toString();

        result = result + getText(R.string.usagedebug).toString();

        result = result + getText(R.string.usage2).toString();
        result = result + getText(R.string.usage3).toString();
        result = result + getText(R.string.usage4).toString();
        result = result + getText(R.string.usage5).toString();

        return result;
    }

    private Runnable scrollLogRunnable = new Runnable() {
        @Override
        public void run() {

            logScroll.fullScroll(ScrollView.FOCUS_DOWN);
        }
    };

    /**
     * Per-device record holding the device, its matched interface, the open connection and the
     * running session. The label is fixed at construction, and close moves the record from open to
     * closed and optionally to forgotten.
     */
    static private class UsbDeviceEntry {

        private UsbDevice device = null;
        private UsbInterface usbInterface = null;
        private UsbDeviceConnection connection = null;
        private ServerLauncher adbSession = null;

        /** エントリのキー (デバイス名) */
        private String key = null;
        private String label = null;

        UsbDeviceEntry(String key, UsbDevice device, UsbInterface usbInterface) {

            this.key = key;
            this.device = device;
            this.usbInterface = usbInterface;

            // The label is computed once here, so it stays available after close(true) clears the
            // device.
            this.label = UsbDeviceInfo.getLabel(this.device);
        }

        String getLabel() {
            return label;
        }

        void setConnection(UsbDeviceConnection connection) {

            this.connection = connection;
        }

        void setAdbSession(ServerLauncher session) {

            this.adbSession = session;
        }

        /**
         * 切断
         * 
         * @param forget
         *            trueならデバイス情報も忘れる
         */
        void close(boolean forget) {

            // The session stop and interface release happen only while a connection is open. With
            // no connection, the call only applies the forget step.
            if (connection != null) {

                if (adbSession != null) {
                    // The stop request comes first, then stop(true), and a 250 ms pause follows
                    // before the interface is released.
                    adbSession.requestStop();

                    adbSession.stop(true);
                }

                try {
                    Thread.sleep(250);
                } catch (InterruptedException e1) {
                    // nop
                }

                adbSession = null;

                // The interface is released before the connection closes, and the connection is
                // nulled so that a repeated close skips this block.
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }

            // 未接続扱い
            if (forget) {
                // Forgetting nulls the key, so getKey lookups no longer match this entry and
                // connectDevice rejects it. The label is kept.
                device = null;
                usbInterface = null;
                key = null;
            }
        }

        String getKey() {
            return key;
        }

        UsbDevice getDevice() {

            return device;
        }

        UsbInterface getUsbInterface() {

            return usbInterface;
        }

        UsbDeviceConnection getConnection() {

            return connection;
        }

        ServerLauncher getAdbSession() {

            return adbSession;
        }

        @Override
        public String toString() {

            // Debug text listing every field; null fields print as null.
            return "key:" + key + " label:" + label + " usbdev:" + device
                    + " usbintf:" + usbInterface + " usbcon:" + connection
                    + " adb:" + adbSession;
        }
    }
}
