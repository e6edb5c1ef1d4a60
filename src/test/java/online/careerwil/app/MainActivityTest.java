/*
 * Checks each channel job end to end: every test gets a fresh MainActivity, sets the Robolectric
 * shadow state of the default adapter and its devices, sends calls through the same channel map
 * the screens use, and asserts on the recorded Answer and on the intents the activity started. The
 * helpers build the argument maps, fake devices and found broadcasts that the tests combine.
 */
package online.careerwil.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Each job of both channels, sent through MainActivity's channels as the app's screens send them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The MIME type expected when an .apk is installed, and when one is shared without a mime
     * argument.
     */
    private static final String APK = "application/vnd.android.package-archive";

    /**
     * Gives real files on disk, so the handlers' existence checks pass for files made here and
     * fail for made-up paths.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    /** What a call answered: a value, an error code, or "not implemented". */
    private static final class Answer implements Result {
        /**
         * Fields keep their defaults for answers not given, so a successful call leaves error null
         * and notImplemented false.
         */
        Object value;
        String error;
        boolean notImplemented;

        /**
         * Only the code is kept; tests compare codes, not messages.
         */
        public void error(String code, String message, Object details) { error = code; }
        public void notImplemented() { notImplemented = true; }
        public void success(Object value) { this.value = value; }
    }

    @Before
    public void start() {
        // setup() runs onCreate, which fills the channels map before any send.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Arguments come in pairs, even positions as keys and odd as values: ("path", "/a", "mime",
     * "x") gives {path=/a, mime=x}.
     */
    private Answer send(String channel, String method, String... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Answer answer = new Answer();
        // Tests read the Answer right after this returns, so they rely on the handler answering
        // before onMethodCall returns.
        activity.channels.get(channel).onMethodCall(new MethodCall(method, arguments), answer);
        return answer;
    }

    /**
     * Removes and returns the next intent the activity started, or null, so assertNull afterwards
     * means the call launched nothing.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static BluetoothAdapter adapter(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(enabled);
        return adapter;
    }

    /**
     * The type is fixed to classic so it matches what deviceMap expects.
     */
    private static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /**
     * HashMap equality compares entries only, so this matches the map MainActivity builds
     * regardless of map class or entry order.
     */
    private static Map<String, Object> deviceMap(String name, String address, boolean bonded) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("address", address);
        map.put("bonded", bonded);
        map.put("type", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        return map;
    }

    private void broadcastFound(BluetoothDevice device) {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The broadcast is delivered on the main looper; idling it runs the receiver before the
        // test inspects foundDevices.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installApkLaunchesTheInstallerForAnExistingFile() throws Exception {
        File apk = folder.newFile("app.apk");
        assertEquals(true, send("install", "installApk", "path", apk.getPath()).value);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("online.careerwil.app.fileprovider", intent.getData().getAuthority());
        assertEquals(APK, intent.getType());
        // Compared for equality, so any extra or missing flag fails.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void installApkErrorPaths() {
        // A missing path is an error, while a path to no file answers false and launches nothing.
        assertEquals("NO_PATH", send("install", "installApk").error);
        assertEquals(false, send("install", "installApk", "path", "/no/such/app.apk").value);
        assertNull(started());
        // The install channel handles only installing, so a bluetooth method sent to it is not
        // implemented.
        assertTrue(send("install", "isAvailable").notImplemented);
    }

    @Test
    public void isAvailableAndIsEnabledWithTheAdapterOn() {
        adapter(true);
        assertEquals(true, send("bluetooth", "isAvailable").value);
        assertEquals(true, send("bluetooth", "isEnabled").value);
    }

    @Test
    public void requestEnableWithTheAdapterOffShowsThePrompt() {
        // No adapter(...) call here; the test relies on the shadow adapter starting disabled, so
        // the enable prompt is shown.
        assertEquals(true, send("bluetooth", "requestEnable").value);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started().getAction());
    }

    @Test
    public void adapterOffAndOn() {
        adapter(false);
        assertEquals(false, send("bluetooth", "isEnabled").value);
        // A disabled adapter gives "OFF", distinct from the "NO_BT" of a missing adapter.
        assertEquals("OFF", send("bluetooth", "startDiscovery").error);
        adapter(true);
        assertEquals(true, send("bluetooth", "requestEnable").value);
        // With the adapter already on, requestEnable still answers true but shows no prompt.
        assertNull(started());
    }

    @Test
    public void requestDiscoverableAsksFor300Seconds() {
        assertEquals(true, send("bluetooth", "requestDiscoverable").value);
        Intent intent = started();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, intent.getAction());
        // The default 0 makes a missing duration extra fail.
        assertEquals(300, intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void openBluetoothSettingsShowsTheSettings() {
        assertEquals(true, send("bluetooth", "openBluetoothSettings").value);
        assertEquals("android.settings.BLUETOOTH_SETTINGS", started().getAction());
    }

    @Test
    public void getBondedDevicesAnswersAMapEach() {
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device("00:11:22:33:44:55", "Phone", BluetoothDevice.BOND_BONDED));
        // A null name must come back as "Unknown".
        bonded.add(device("66:77:88:99:AA:BB", null, BluetoothDevice.BOND_BONDED));
        shadowOf(adapter(true)).setBondedDevices(bonded);
        List<?> devices = (List<?>) send("bluetooth", "getBondedDevices").value;
        assertEquals(2, devices.size());
        // contains is used because the order of the answered list is not checked.
        assertTrue(devices.contains(deviceMap("Phone", "00:11:22:33:44:55", true)));
        assertTrue(devices.contains(deviceMap("Unknown", "66:77:88:99:AA:BB", true)));
    }

    @Test
    public void startDiscoveryCollectsFoundDevices() {
        adapter(true);
        assertEquals(true, send("bluetooth", "startDiscovery").value);
        // Sent after startDiscovery registered the receiver; BOND_NONE must map to bonded false.
        broadcastFound(device("00:11:22:33:44:55", null, BluetoothDevice.BOND_NONE));
        assertEquals(List.of(deviceMap("Unknown", "00:11:22:33:44:55", false)), activity.foundDevices);
    }

    @Test
    public void stopDiscoveryCancelsTheScanAndStopsCollecting() {
        BluetoothAdapter adapter = adapter(true);
        send("bluetooth", "startDiscovery");
        assertEquals(true, send("bluetooth", "stopDiscovery").value);
        assertEquals(false, adapter.isDiscovering());
        broadcastFound(device("00:11:22:33:44:55", "Phone", BluetoothDevice.BOND_NONE));
        // The receiver was unregistered by stopDiscovery, so this broadcast adds nothing and the
        // list stays as the start of the scan cleared it.
        assertTrue(activity.foundDevices.isEmpty());
    }

    @Test
    public void withNoAdapter() {
        // Makes the shadow report no Bluetooth adapter for the rest of this test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(false, send("bluetooth", "isAvailable").value);
        assertEquals(false, send("bluetooth", "isEnabled").value);
        assertEquals(List.of(), send("bluetooth", "getBondedDevices").value);
        assertEquals("NO_BT", send("bluetooth", "startDiscovery").error);
        assertEquals("NO_BT", send("bluetooth", "requestEnable").error);
        // Stopping with no adapter still succeeds, since there is nothing to stop.
        assertEquals(true, send("bluetooth", "stopDiscovery").value);
    }

    @Test
    public void shareFileOpensAChooserAroundTheShare() throws Exception {
        File file = folder.newFile("notes.pdf");
        // The subject argument is expected back as both the share's subject and its text.
        assertEquals(true, send("bluetooth", "shareFile", "path", file.getPath(), "mime", "application/pdf", "subject", "Notes").value);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via Bluetooth / Nearby", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals("online.careerwil.app.fileprovider", share.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());
        assertEquals("Notes", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Notes", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFileDefaultsAndErrors() throws Exception {
        assertEquals("NO_PATH", send("bluetooth", "shareFile").error);
        assertEquals(false, send("bluetooth", "shareFile", "path", "/no/such/file").value);
        assertNull(started());
        // Without mime or subject, an .apk file is shared with the APK type and the default
        // subject.
        send("bluetooth", "shareFile", "path", folder.newFile("app.apk").getPath());
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(APK, share.getType());
        assertEquals("Share app", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // Any name the bluetooth channel does not handle answers not implemented rather than an
        // error.
        assertTrue(send("bluetooth", "connect").notImplemented);
    }
}
