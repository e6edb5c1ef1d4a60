/*
 * Answers Flutter method calls in one of two method sets, chosen by the mode given at
 * construction. Mode 0 hands an APK file to the system installer through a FileProvider content
 * URI and a VIEW intent. Any other mode queries and drives the default Bluetooth adapter, opens
 * system Bluetooth prompts and settings, and shares a file through a SEND chooser. The activity
 * passed in is the shared state: it is the context for FileProvider URIs and every startActivity
 * call, and it receives prepareDiscovery before a scan starts and endDiscovery when a scan is
 * stopped.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import online.careerwil.app.MainActivity;

/**
 * Handles both the APK-install channel and the Bluetooth/share channel; the mode fixed at
 * construction picks which method set onMethodCall answers. Every path ends with exactly one call
 * on the result: success for a value, error for an error code with message, notImplemented when the
 * method name is not handled.
 */
public final class BluetoothChannelHandler implements MethodCallHandler {
    /**
     * Only the value 0 is tested; every other value selects the Bluetooth and share method set.
     */
    public final int mode;
    /**
     * Used as the FileProvider context, as the launcher for every intent, and for its discovery
     * hooks.
     */
    public final MainActivity activity;

    /**
     * The mode is stored as given with no range check, so any non-zero number behaves the same.
     */
    public BluetoothChannelHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) {
        switch (this.mode) {
            case 0:
                // Mode 0: APK install channel
                // Only "installApk" is served in this mode; any other name reaches the
                // notImplemented call below.
                if ("installApk".equals(call.method)) {
                    // A missing "path" argument is reported as an error, unlike a path to a
                    // missing file, which yields false.
                    String path = (String) call.argument("path");
                    if (path == null) {
                        result.error("NO_PATH", "APK path required", null);
                    } else {
                        // This becomes true only if startActivity returns without throwing, so
                        // true means the installer was launched, not that the package was
                        // installed.
                        boolean installed = false;
                        try {
                            File file = new File(path);
                            // The early return skips the success call after the try, so the result
                            // is answered exactly once.
                            if (!file.exists()) {
                                result.success(Boolean.FALSE);
                                return;
                            }
                            Intent intent = new Intent("android.intent.action.VIEW");
                            Context applicationContext = this.activity.getApplicationContext();
                            // The authority is the package name plus ".fileprovider";
                            // getUriForFile throws IllegalArgumentException for a file outside the
                            // provider's configured paths, which the catch turns into a false
                            // result.
                            Uri uriForFile = FileProvider.getUriForFile(this.activity, applicationContext.getPackageName() + ".fileprovider", file);
                            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
                            // This flag grants the receiving installer read access to the content
                            // URI; without it the installer cannot open the file.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Starts the installer as a new task rather than inside the calling
                            // activity's task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.activity.startActivity(intent);
                            installed = true;
                        } catch (Exception e) {
                            // Any failure is only logged, and the caller receives false instead of
                            // an error.
                            e.printStackTrace();
                        }
                        result.success(Boolean.valueOf(installed));
                    }
                    return;
                }
                result.notImplemented();
                return;

            default:
                // Other modes: Bluetooth and file sharing channel
                String method = call.method;
                // A null method name skips the dispatch and goes straight to notImplemented.
                if (method != null) {
                    // Dispatch goes by the string hash first, and each case still compares the
                    // full name, so a hash collision with another name falls through to the
                    // notImplemented call.
                    switch (method.hashCode()) {
                        case -2132901938:
                            if (method.equals("stopDiscovery")) {
                                try {
                                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                    if (adapter != null) {
                                        adapter.cancelDiscovery();
                                    }
                                    // Runs even when there is no adapter, after any scan has been
                                    // cancelled; an exception from either step gives false rather
                                    // than an error.
                                    this.activity.endDiscovery();
                                    result.success(Boolean.TRUE);
                                } catch (Exception e) {
                                    result.success(Boolean.FALSE);
                                }
                                return;
                            }
                            break;
                        case -1683323867:
                            if (method.equals("getBondedDevices")) {
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                if (adapter == null) {
                                    // With no adapter the answer is an empty list, not an
                                    // error, so devices without Bluetooth get a list-style result.
                                    result.success(CollectionsKt.emptyList());
                                } else {
                                    // Each entry is a map with the device name, its address, a
                                    // bonded flag that is always true here, and the integer device
                                    // type.
                                    ArrayList devices = new ArrayList();
                                    try {
                                        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                                        if (bonded != null) {
                                            for (BluetoothDevice device : bonded) {
                                                String name = device.getName();
                                                // Bonded devices without a readable name are listed
                                                // as "Unknown" rather than with a null name.
                                                if (name == null) {
                                                    name = "Unknown";
                                                }
                                                devices.add(MapsKt.mapOf(new Pair("name", name), new Pair("address", device.getAddress()),
                                                        new Pair("bonded", Boolean.TRUE), new Pair("type", device.getType())));
                                            }
                                        }
                                    } catch (SecurityException e) {
                                        // A SecurityException part-way through the loop discards
                                        // the partial list, and only this error is sent.
                                        result.error("PERMISSION", "Bluetooth connect permission required", null);
                                        return;
                                    }
                                    result.success(devices);
                                }
                                return;
                            }
                            break;
                        case -1582452229:
                            if (method.equals("shareFile")) {
                                String path = (String) call.argument("path");
                                String mime = (String) call.argument("mime");
                                // With no "mime" argument the file is shared as an APK.
                                if (mime == null) {
                                    mime = "application/vnd.android.package-archive";
                                }
                                String subject = (String) call.argument("subject");
                                // The subject defaults to "Share app" and is also sent as the body
                                // text further down.
                                if (subject == null) {
                                    subject = "Share app";
                                }
                                // The path is checked only after the defaults are filled in; a
                                // null path gives an error, while a missing file gives false.
                                if (path == null) {
                                    result.error("NO_PATH", "File path required", null);
                                } else {
                                    boolean shared = false;
                                    try {
                                        File file = new File(path);
                                        // A path to a missing file leaves shared false and
                                        // launches nothing.
                                        if (file.exists()) {
                                            Context applicationContext = this.activity.getApplicationContext();
                                            Uri uriForFile = FileProvider.getUriForFile(this.activity, applicationContext.getPackageName() + ".fileprovider", file);
                                            Intent shareIntent = new Intent("android.intent.action.SEND");
                                            shareIntent.setType(mime);
                                            shareIntent.putExtra("android.intent.extra.STREAM", uriForFile);
                                            shareIntent.putExtra("android.intent.extra.SUBJECT", subject);
                                            shareIntent.putExtra("android.intent.extra.TEXT", subject);
                                            // Grants the chosen receiving app read access to the
                                            // content URI.
                                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            // The chooser lets the user pick the target app, so
                                            // true means the chooser was shown, not that the file
                                            // was sent.
                                            this.activity.startActivity(Intent.createChooser(shareIntent, "Share via Bluetooth / Nearby"));
                                            shared = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    result.success(Boolean.valueOf(shared));
                                }
                                return;
                            }
                            break;
                        case -903509049:
                            if (method.equals("openBluetoothSettings")) {
                                try {
                                    // True means the settings screen was launched; a launch
                                    // failure returns its exception message as the error text.
                                    this.activity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                                    result.success(Boolean.TRUE);
                                } catch (Exception e) {
                                    result.error("SETTINGS_FAIL", e.getMessage(), null);
                                }
                                return;
                            }
                            break;
                        case -475549842:
                            if (method.equals("startDiscovery")) {
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                // The missing-adapter check comes before the enabled check, so a
                                // device without Bluetooth reports NO_BT, never OFF.
                                if (adapter == null) {
                                    result.error("NO_BT", "Bluetooth not available", null);
                                } else if (!adapter.isEnabled()) {
                                    result.error("OFF", "Bluetooth is off", null);
                                } else {
                                    try {
                                        // Called before the adapter is touched, so the activity is
                                        // notified ahead of any cancel or start.
                                        this.activity.prepareDiscovery();
                                        // A scan already in progress is cancelled first, so each
                                        // call begins a fresh scan.
                                        if (adapter.isDiscovering()) {
                                            adapter.cancelDiscovery();
                                        }
                                        // Sends the adapter's own boolean, which is false when the
                                        // scan could not be started.
                                        result.success(adapter.startDiscovery());
                                    } catch (SecurityException e) {
                                        result.error("PERMISSION", "Bluetooth scan permission required", null);
                                    } catch (Exception e) {
                                        result.error("DISCOVERY_FAIL", e.getMessage(), null);
                                    }
                                }
                                return;
                            }
                            break;
                        case 444517567:
                            if (method.equals("isAvailable")) {
                                boolean available;
                                // Availability only means an adapter exists; a switched-off
                                // adapter still counts as available.
                                if (BluetoothAdapter.getDefaultAdapter() != null) {
                                    available = true;
                                } else {
                                    available = false;
                                }
                                result.success(Boolean.valueOf(available));
                                return;
                            }
                            break;
                        case 598071538:
                            if (method.equals("requestDiscoverable")) {
                                try {
                                    Intent discoverableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
                                    // Requests 300 seconds of discoverability; the system prompt
                                    // lets the user accept or refuse.
                                    discoverableIntent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 300);
                                    this.activity.startActivity(discoverableIntent);
                                    // True means the prompt was launched, not that the user agreed
                                    // to become discoverable.
                                    result.success(Boolean.TRUE);
                                } catch (Exception e) {
                                    result.error("DISCOVERABLE_FAIL", e.getMessage(), null);
                                }
                                return;
                            }
                            break;
                        case 996580594:
                            if (method.equals("requestEnable")) {
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                if (adapter == null) {
                                    result.error("NO_BT", "Bluetooth not available", null);
                                } else if (adapter.isEnabled()) {
                                    // An already enabled adapter returns true at once without
                                    // showing a prompt.
                                    result.success(Boolean.TRUE);
                                } else {
                                    try {
                                        this.activity.startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
                                        // True here means only that the enable prompt was
                                        // launched, so the caller gets the same value whether
                                        // Bluetooth was already on or the user has yet to answer.
                                        result.success(Boolean.TRUE);
                                    } catch (Exception e) {
                                        result.error("ENABLE_FAIL", e.getMessage(), null);
                                    }
                                }
                                return;
                            }
                            break;
                        case 2105594551:
                            if (method.equals("isEnabled")) {
                                boolean enabled;
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                // Both a missing adapter and a switched-off one report false.
                                if (adapter == null || !adapter.isEnabled()) {
                                    enabled = false;
                                } else {
                                    enabled = true;
                                }
                                result.success(Boolean.valueOf(enabled));
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Reached for a null method name, for a hash matching none of the cases, or for a
                // hash match whose full name differs, since those cases break out of the switch.
                result.notImplemented();
        }
    }
}
