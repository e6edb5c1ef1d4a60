package online.careerwil.app;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.bluetooth.BluetoothChannelHandler;

import io.flutter.plugin.common.MethodChannel.MethodCallHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * The app's one activity: it connects a handler to each method channel by name, and collects the
 * devices that a scan started by startDiscovery finds.
 */
public class MainActivity extends Activity {
    public final Map<String, MethodCallHandler> channels = new HashMap<>();
    public final List<Map<String, Object>> foundDevices = new ArrayList<>();
    private BroadcastReceiver discoveryReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same handler class serves both channels; only the second argument tells them apart,
        // and the tests show "install" answering notImplemented where "bluetooth" answers.
        channels.put("install", new BluetoothChannelHandler(this, 0));
        channels.put("bluetooth", new BluetoothChannelHandler(this, 1));
    }

    /** Called before a scan: starts a fresh found list and listens for found devices. */
    public void prepareDiscovery() {
        // Drops a receiver left by an earlier scan before the field is replaced; otherwise it
        // would stay registered, keep adding to the list, and could no longer be unregistered.
        endDiscovery();
        foundDevices.clear();
        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                // A null name becomes "Unknown". Each broadcast adds one entry, so a device found
                // twice is listed twice.
                foundDevices.add(MapsKt.mapOf(new Pair("name", name == null ? "Unknown" : name),
                        new Pair("address", device.getAddress()),
                        new Pair("bonded", device.getBondState() == BluetoothDevice.BOND_BONDED),
                        new Pair("type", device.getType())));
            }
        };
        registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    /** Called when a scan stops: stops listening; the found list stays readable. */
    public void endDiscovery() {
        if (discoveryReceiver != null) {
            unregisterReceiver(discoveryReceiver);
            // Cleared so that a second call does not unregister the same receiver again, which
            // Android rejects with an exception.
            discoveryReceiver = null;
        }
    }
}
