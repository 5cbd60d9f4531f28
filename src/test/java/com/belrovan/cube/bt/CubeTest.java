/*
 * Drives the Cube connection flow end to end on Robolectric's main looper. The test acts both as
 * the object passed to the manager's connect and as the cube's listener, so every callback lands
 * as a named event. Each test resets CubeManager and the shadowed Bluetooth environment and builds
 * a fresh CubeDevice. It then queues requests and advances simulated time with run(), checking the
 * order of _events, the last value kept per event and the device's state. connect() must come
 * before any Cube call, since it waits for the link and attaches the listener.
 */
package com.belrovan.cube.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belrovan.cube.ApplicationEx;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.host.CubeDevice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Cube jobs through CubeManager, CubeConnector, Cube and CommandQueue, against the CubeDevice
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CubeTest implements CubeListener, CubeManager.CubeConnectorWrapper {
    private final ApplicationEx _app = (ApplicationEx) RuntimeEnvironment.getApplication();
    /**
     * Holds every callback name in arrival order; repeats are kept, so duplicate events can be
     * counted.
     */
    private final List<String> _events = new ArrayList<>();
    /**
     * Keeps only the latest value per event name, since put() overwrites earlier ones.
     */
    private final Map<String, Object> _values = new HashMap<>();
    /**
     * Holds calibration progress as "progress/max" strings, kept apart from _events, whose last
     * entry the calibration test reads as the finish.
     */
    private final List<String> _progress = new ArrayList<>();
    private CubeDevice _device;

    @Before
    public void setUp() throws Exception {
        // CubeManager keeps the first context for the process; each test has its own application
        Field instance = CubeManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Every test gets an enabled adapter, BLE support and fine location permission; the
        // Bluetooth-off test turns the adapter off itself.
        shadowOf(_app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The serial given here is the one the first test reads back through getSerialNumber.
        _device = new CubeDevice(_app, "C0:BE:00:00:00:01", "CB-0042");
    }

    @Test
    public void connectsToTheCubeAndReadsItsSerial() {
        Cube cube = connect();
        assertEquals(Arrays.asList("connected"), _events);
        assertEquals("CB-0042", cube.getSerialNumber());
        assertTrue(_device.isConnected());
        // disconnect(true) followed by a second of looper time closes the device link and clears
        // the manager's cube.
        CubeManager.get(_app).disconnect(true);
        run(1000);
        assertFalse(_device.isConnected());
        assertNull(CubeManager.get(_app).cube());
    }

    @Test
    public void aConnectCancelledDuringSetupIsClosedWhenItReturns() {
        CubeManager.get(_app).connect(this);
        // Runs main-looper tasks one at a time, at most 100, and stops as soon as the device
        // reports a link. The cancel below therefore lands while setup is still running, before
        // any success callback.
        for (int i = 0; i < 100 && !_device.isConnected(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(_device.isConnected());
        // After the cancel, the setup in flight must close the link it opened and report nothing:
        // no event and no cube.
        CubeManager.get(_app).cancelConnect();
        run(2000);
        assertEquals(Arrays.asList(), _events);
        assertNull(CubeManager.get(_app).cube());
        assertFalse(_device.isConnected());
    }

    @Test
    public void aSearchStartedWhileACancelledSetupRunsIsKept() {
        CubeManager.get(_app).connect(this);
        for (int i = 0; i < 100 && !_device.isConnected(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        CubeManager.get(_app).cancelConnect();
        // A new connect issued right after the cancel must survive the end of the cancelled setup,
        // so exactly one "connected" follows.
        CubeManager.get(_app).connect(this);
        run(3000);
        assertEquals(Arrays.asList("connected"), _events);
        assertTrue(_device.isConnected());
    }

    @Test
    public void aSearchWithBluetoothOffFailsEachTime() {
        BluetoothAdapter adapter = _app.getSystemService(BluetoothManager.class).getAdapter();
        CubeConnector connector = new CubeConnector(_app);
        CubeConnectorListener listener = new CubeConnectorListener() {
            @Override public void onConnectedToCube(Cube cube) { on("connected", cube); }
            @Override public void onFailedToConnectToCubeWithError(Throwable error) { on("connectFail", error); }
        };
        // With scanning unavailable while Bluetooth is off, the disabled adapter leaves the
        // connector no way to search.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        // Two requests made with Bluetooth off must each fail, not just the first.
        connector.connect(listener);
        connector.connect(listener);
        shadowOf(adapter).setEnabled(true);
        connector.connect(listener);
        run(2000);
        ((Cube) _values.get("connected")).disconnect();
        run(1000);
        shadowOf(adapter).setEnabled(false);
        connector.connect(listener);
        run(1000);
        assertEquals(Arrays.asList("connectFail", "connectFail", "connected", "connectFail"), _events);
    }

    @Test
    public void scansTheColourItIsPointedAtAndItsButtonScans() {
        Cube cube = connect();
        _device.pointAt(new LAB(62.5f, -10.25f, 33f));
        // The second request, made while the first is unanswered, adds no events: only one
        // liveColor and one endScan are recorded.
        cube.fetchLiveColor();
        cube.fetchLiveColor();
        run(500);
        assertEquals(Arrays.asList("connected", "liveColor", "endScan"), _events);
        assertLab(62.5f, -10.25f, 33f, (LAB) _values.get("liveColor"));
        _device.pointAt(new LAB(20f, 5f, -7.5f));
        // A button press on the device pushes a live colour and an end-of-scan without any request
        // from the app.
        _device.pressButton();
        run(100);
        assertEquals(Arrays.asList("connected", "liveColor", "endScan", "liveColor", "endScan"), _events);
        assertLab(20f, 5f, -7.5f, (LAB) _values.get("liveColor"));
    }

    @Test
    public void readsAndFollowsTheBatteryLevel() {
        _device.setBatteryLevel(77);
        Cube cube = connect();
        cube.fetchBatteryLevel();
        run(500);
        assertEquals(77, _values.get("battery"));
        // No fetch follows this change, yet a second battery event with the new level arrives
        // within 100 ms.
        _device.setBatteryLevel(41);
        run(100);
        assertEquals(Arrays.asList("connected", "battery", "battery"), _events);
        assertEquals(41, _values.get("battery"));
    }

    /**
     * The queries BaseActivity queues back-to-back on connecting, the stored samples taken while
     * away read and then cleared, and the idle timer set.
     */
    @Test
    public void answersTheQueriesMadeOnConnecting() {
        // The two presses made before connecting leave two stored samples on the device, read back
        // later in press order.
        _device.setTemperatures(26.5f, 22.25f);
        _device.setVersion(3);
        _device.pointAt(new LAB(40f, 12f, -3f));
        _device.pressButton();
        _device.pointAt(new LAB(75f, -2f, 18.5f));
        _device.pressButton();
        Cube cube = connect();
        cube.fetchTemperature();
        cube.fetchCalibrationTemperature();
        cube.fetchIdleTimerValue();
        cube.fetchStoredColors();
        cube.fetchVersion();
        cube.sendIdleTimerValue(180);
        // Replies come back in the order the calls were queued. idleTimer reports 300, the
        // device's value before sendIdleTimerValue(180) takes effect.
        run(3000);
        assertEquals(Arrays.asList("connected", "temperature", "calibrationTemperature", "idleTimer",
                "storedColors", "version", "idleTimerSet"), _events);
        assertEquals(26.5f, _values.get("temperature"));
        assertEquals(22.25f, _values.get("calibrationTemperature"));
        assertEquals(300, _values.get("idleTimer"));
        assertEquals(3, _values.get("version"));
        assertEquals(180, _values.get("idleTimerSet"));
        assertEquals(180, _device.idleTimer());
        LAB[] stored = (LAB[]) _values.get("storedColors");
        assertEquals(2, stored.length);
        assertLab(40f, 12f, -3f, stored[0]);
        assertLab(75f, -2f, 18.5f, stored[1]);
        // Reading the stored samples also empties the device's store.
        assertEquals(0, _device.storedSamples());
    }

    @Test
    public void calibratesFromTheRawLedCounts() {
        // Each call sets four raw counts for one index. The expected calibration values are the
        // last three counts of indices 0, 1 and 2 in turn, written to consecutive slots from 0x4E.
        // The first counts (9000, 7000, 5000) appear nowhere.
        _device.setRawCounts(0, 9000, 40000, 1200, 640);
        _device.setRawCounts(1, 7000, 900, 6400, 1500);
        _device.setRawCounts(2, 5000, 300, 1100, 4200);
        Cube cube = connect();
        cube.calibrateDevice();
        run(3000);
        assertEquals("calibrated", _events.get(_events.size() - 1));
        // Progress starts at 1/13 and steps by one up to 13/13, and "calibrated" is the final
        // event.
        assertEquals(Arrays.asList("1/13", "2/13", "3/13"), _progress.subList(0, 3));
        assertEquals("13/13", _progress.get(_progress.size() - 1));
        float[] expected = {40000, 1200, 640, 900, 6400, 1500, 300, 1100, 4200};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], _device.calibration(0x4E + i), 0f);
    }

    @Test
    public void aCommandWithoutReplyTimesOut() {
        _device.setSilent(true);
        CubeManager.get(_app).connect(this);
        // A silent device gets no failure within 4 s; the connect fails between 4 and 6 s.
        run(4000);
        assertEquals(Arrays.asList(), _events);
        run(2000);
        assertEquals(Arrays.asList("connectFail"), _events);

        _device.setSilent(false);
        Cube cube = connect();
        _device.setSilent(true);
        // Both requests go out while the device is silent; it answers again from 1 s on.
        cube.fetchVersion();
        cube.fetchIdleTimerValue();
        run(1000);
        _device.setSilent(false);
        // At 4.5 s nothing has arrived, because the version request is still waiting and holds the
        // queue. By 5.5 s only idleTimer has come, so the unanswered version request timed out
        // without a callback, and the next queued command then got its reply.
        run(3500);
        assertEquals(Arrays.asList("connectFail", "connected"), _events);
        run(1000);
        assertEquals(Arrays.asList("connectFail", "connected", "idleTimer"), _events);
    }

    @Test
    public void keepsTheCubeAwakeWhileAlwaysOn() {
        Cube cube = connect();
        SettingsManager.saveAlwaysOn(_app, false);
        _app.startTimerIfAlwaysOn();
        // With always-on off, the timer sends no ping even over 250 s.
        run(250_000);
        assertEquals(0, _device.pings());

        SettingsManager.saveAlwaysOn(_app, true);
        cube.fetchLiveColor();
        _app.startTimerIfAlwaysOn();
        run(600_000);
        // 600 s with always-on gives exactly two pings and keeps the link up.
        assertEquals(2, _device.pings());
        assertTrue(_device.isConnected());

        _app.stopTimer();
        // After stopTimer, no ping goes out in 400 s; the device powers itself off and the cube
        // reports the disconnect as its last event.
        run(400_000);
        assertEquals(2, _device.pings());
        assertFalse(_device.isOn());
        assertEquals("disconnect", _events.get(_events.size() - 1));
    }

    private Cube connect() {
        // Two seconds of looper time let the connect finish, and "connected" arrives through the
        // object passed to connect(). The cube's own callbacks reach this test only after
        // setListener.
        CubeManager.get(_app).connect(this);
        run(2000);
        Cube cube = CubeManager.get(_app).cube();
        cube.setListener(this);
        return cube;
    }

    private static void run(long ms) {
        // idleFor advances the main looper's simulated clock by ms and runs every task due in that
        // span, so delays and timeouts pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void assertLab(float l, float a, float b, LAB lab) {
        assertEquals(l, lab.l, 0f);
        assertEquals(a, lab.a, 0f);
        assertEquals(b, lab.b, 0f);
    }

    private void on(String event, Object value) {
        // Records the event name and keeps its value for later lookup by that name.
        _events.add(event);
        _values.put(event, value);
    }

    @Override public void onConnectSuccess() { on("connected", null); }
    @Override public void onConnectFail() { on("connectFail", null); }
    @Override public void onDisconnect(Throwable error) { on("disconnect", error); }
    @Override public void onFetchStoredColors(LAB[] colorSamples) { on("storedColors", colorSamples); }
    @Override public void onFetchLiveColor(LAB sample) { on("liveColor", sample); }
    @Override public void onCalibratingWithProgress(int progress, int max) { _progress.add(progress + "/" + max); }
    @Override public void onFinishCalibrating() { on("calibrated", null); }
    @Override public void onFetchTemperature(float temp) { on("temperature", temp); }
    @Override public void onFetchCalibrationTemperature(float temp) { on("calibrationTemperature", temp); }
    @Override public void onFetchBrightness(float brightness) { on("brightness", brightness); }
    @Override public void onFetchIdleTimerValue(int seconds) { on("idleTimer", seconds); }
    @Override public void onSetIdleTimerValue(int seconds) { on("idleTimerSet", seconds); }
    @Override public void onFetchBatteryLevel(int level) { on("battery", level); }
    @Override public void onFetchVersion(int version) { on("version", version); }
    @Override public void onEndScanRequest() { on("endScan", null); }
}
