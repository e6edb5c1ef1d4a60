/*
 * Runs MainActivity under Robolectric and drives its channel handlers from the command line,
 * printing what each call answered and which activities it launched. The adapter is switched on
 * before the activity is built and before any call is sent. Each call is parsed into a channel
 * name, a method and string arguments, handed to that channel's handler with a printing Result,
 * and then the started-activity queue is drained so every launched intent is printed under the
 * call that caused it.
 */
package online.careerwil.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: does the part of the app's screens. Starts MainActivity, sends each call of
 * -Dcalls="channel:method[:key=value,key=value] ..." and prints its answer and the activities it started.
 * -Dbluetooth=on switches the adapter on first.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    @Test
    public void run() {
        if ("on".equals(System.getProperty("bluetooth"))) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls are whitespace-separated tokens, e.g. "bluetooth:isEnabled
        // install:installApk:path=/sdcard/a.apk".
        for (String call : System.getProperty("calls", "").trim().split("\\s+")) {
            // The limit of 3 keeps any further colons inside the argument part, so
            // "install:installApk:path=/a:b" gives the path "/a:b".
            String[] parts = call.split(":", 3);
            Map<String, String> arguments = new HashMap<>();
            if (parts.length > 2) {
                for (String argument : parts[2].split(",")) {
                    // The limit of 2 lets a value hold "=" itself; the key is everything before
                    // the first "=".
                    String[] keyAndValue = argument.split("=", 2);
                    arguments.put(keyAndValue[0], keyAndValue[1]);
                }
            }
            activity.channels.get(parts[0]).onMethodCall(new MethodCall(parts[1], arguments), new Result() {
                public void error(String code, String message, Object details) {
                    System.out.println(call + " -> error " + code + ": " + message);
                }

                public void notImplemented() {
                    System.out.println(call + " -> not implemented");
                }

                public void success(Object value) {
                    System.out.println(call + " -> " + value);
                }
            });
            // Drains every intent started by this call, so none is left over to be printed under
            // the next call.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started " + describe(intent));
            }
        }
    }

    /**
     * Renders action, data, type and every extra on one line; an Intent extra, such as a chooser's
     * wrapped share intent, is described recursively inside brackets.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return text.toString();
    }
}
