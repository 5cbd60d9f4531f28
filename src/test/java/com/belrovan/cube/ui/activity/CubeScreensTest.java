/*
 * Robolectric tests of the screens that talk to the Cube device: onboarding, home, the pico scan
 * button and Settings. Each test starts from setUp, where Bluetooth is on, BLE is available and
 * fine location is granted, then sets the device's state (temperatures, battery, the colour it
 * points at) and advances time with idle so connection, scans and pings can happen. Assertions
 * read both sides: screen state such as dialogs, pager pages and label alpha, and device state
 * such as connection, calibration and ping count.
 */
package com.belrovan.cube.ui.activity;

import static com.belrovan.cube.ui.activity.Screens.dialogView;
import static com.belrovan.cube.ui.activity.Screens.idle;
import static com.belrovan.cube.ui.activity.Screens.next;
import static com.belrovan.cube.ui.activity.Screens.start;
import static com.belrovan.cube.ui.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.belrovan.cube.ApplicationEx;
import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.host.CubeDevice;
import com.belrovan.cube.ui.activity.colordata.ColorDataActivity;
import com.belrovan.cube.ui.activity.settings.SettingsActivity;
import com.belrovan.cube.ui.dialog.CalibrateDialog;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screens with the Cube stand-in near the phone: onboarding finds and calibrates it, the home
 * screen offers calibration when it needs it, the pico button scans, Settings keeps it awake.
 */
@RunWith(RobolectricTestRunner.class)
public class CubeScreensTest {
    private final ApplicationEx _app = (ApplicationEx) RuntimeEnvironment.getApplication();
    private CubeDevice _cube;

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
        shadowOf(_app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Serial CB-0001 is what Settings is expected to show in lblSerial.
        _cube = new CubeDevice(_app, "C0:BE:00:00:00:01", "CB-0001");
    }

    /**
     * Tests built on this fail early if the device has not connected within 2 seconds of the home
     * screen starting.
     */
    private MainActivity home() throws Exception {
        MainActivity main = welcomed();
        idle(2000);
        assertTrue(_cube.isConnected());
        return main;
    }

    /**
     * Both onboarding flags are set before start so the test begins at the home screen rather than
     * the welcome flow.
     */
    private MainActivity welcomed() throws Exception {
        SettingsManager.setWelcomeComplete(_app);
        SettingsManager.setLatestNewsViewedComplete(_app);
        return start(new Intent(_app, MainActivity.class), MainActivity.class);
    }

    @Test
    public void onboardingFindsTheCubeAndCalibratesIt() throws Exception {
        WelcomeActivity welcome = start(new Intent(_app, WelcomeActivity.class), WelcomeActivity.class);
        ViewPager pager = welcome.findViewById(R.id.viewPager);
        // Stepping through pages 1 to 4 reaches the search page; 2.5 seconds later the found
        // device has moved the pager on to page 5.
        for (int page = 1; page <= 4; page++)
            pager.setCurrentItem(page);
        idle(2500);
        assertEquals(5, pager.getCurrentItem());
        // From page 6, calibrating must store a calibration on the device and move the pager to
        // page 7.
        pager.setCurrentItem(6);
        welcome.findViewById(R.id.btnCalibrate).performClick();
        idle(3000);
        assertNotNull(_cube.calibration(0x4E));
        assertEquals(7, pager.getCurrentItem());
    }

    /** The recreated search page searches again; the destroyed one's check does not run. */
    @Test
    public void aSearchLeftByARecreatedScreenIsNotChecked() throws Exception {
        // With Bluetooth off, searches fail and show a dialog; exactly one shown dialog means the
        // destroyed screen's check did not run alongside the recreated one's.
        shadowOf(_app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        ViewPager pager = welcome.get().findViewById(R.id.viewPager);
        for (int page = 1; page <= 4; page++)
            pager.setCurrentItem(page);
        welcome.recreate();
        idle(2500);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** A retry queued when Bluetooth comes on waits while the screen is paused. */
    @Test
    public void aRetryQueuedBeforeAPauseWaitsForTheResume() throws Exception {
        BluetoothAdapter adapter = _app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        SettingsManager.setWelcomeComplete(_app);
        SettingsManager.setLatestNewsViewedComplete(_app);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(adapter).setEnabled(true);
        // The broadcast reports Bluetooth on; the pause 100 ms later must hold the queued retry,
        // so 4 seconds pass with no connection, while resume lets it connect within 2.
        _app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(100);
        home.pause();
        idle(4000);
        assertFalse(_cube.isConnected());
        home.resume();
        idle(2000);
        assertTrue(_cube.isConnected());
    }

    @Test
    public void aCubeWithin2DegreesOfItsCalibrationIsNotAsked() throws Exception {
        // 21 and 22.5 differ by 1.5, within 2 degrees, so no dialog appears; the next test's 26
        // and 21 differ by 5 and bring up the calibrate dialog.
        _cube.setTemperatures(21f, 22.5f);
        home();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCubeThatNeedsCalibrationBringsUpTheDialog() throws Exception {
        _cube.setTemperatures(26f, 21f);
        MainActivity main = home();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CalibrateDialog && dialog.isShowing());
        // Dialog buttons are found by their text; calibrate stores a calibration on the device,
        // and only ok closes the dialog.
        tap(dialogView(), main.getString(R.string.calibrate));
        idle(3000);
        assertNotNull(_cube.calibration(0x4E));
        tap(dialogView(), main.getString(R.string.ok_got_it));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void thePicoButtonScansAnAdjustedColour() throws Exception {
        BluetoothAdapter adapter = _app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        MainActivity main = welcomed();
        View pico = main.findViewById(R.id.btnPico);
        assertPico(pico, R.id.lblDisconnected);
        // With Bluetooth off the button asks to turn it on; once on, the cube connects
        pico.performClick();
        // The click asks the system to enable Bluetooth; the test then turns the adapter on itself
        // and sends the state broadcast.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        _app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(4000);
        assertTrue(_cube.isConnected());
        assertPico(pico, R.id.lblReady);

        // The adjustment is added to the reading: 40 + 1.5 = 41.5, 10 - 2 = 8, -20 + 0.5 = -19.5,
        // which the one stored capture must match.
        SettingsManager.saveLabAdjustment(_app, 1.5f, -2f, 0.5f);
        _cube.pointAt(new LAB(40f, 10f, -20f));
        pico.performClick();
        // Read before any idle, full alpha shows the scanning animation while the scan runs; a
        // second later the label is back to ready.
        assertEquals(255, ((ImageView) pico.findViewById(R.id.aniScanning)).getImageAlpha());
        idle(1000);
        assertPico(pico, R.id.lblReady);
        List<Swatch> captured = DataManager.getSwatches(_app, DataManager.getCapturedColorsFolder(_app)).items;
        assertEquals(1, captured.size());
        assertLab(41.5f, 8f, -19.5f, captured.get(0).lab);
        // A finished scan also starts the colour data screen, and next asserts that screen was the
        // one started.
        next(main, ColorDataActivity.class);
    }

    @Test
    public void settingsSaveAndKeepTheCubeAwake() throws Exception {
        _cube.setBatteryLevel(64);
        home();
        SettingsActivity settings = start(new Intent(_app, SettingsActivity.class), SettingsActivity.class);
        idle(500);
        assertEquals("CB-0001", ((TextView) settings.findViewById(R.id.lblSerial)).getText().toString());
        assertEquals(64, (int) ReflectionHelpers.getField(settings.findViewById(R.id.batteryView), "_percent"));

        // Always on: off stops the pings, on pings and keeps pinging before the idle timer ends
        CompoundButton toggle = settings.findViewById(R.id.toggle);
        // With always on off, the ping count stays put over 290 seconds; switched back on, one
        // ping follows within a second, and over 600 more seconds at least two further pings keep
        // the device connected.
        toggle.performClick();
        assertFalse(SettingsManager.getAlwaysOn(_app));
        int pings = _cube.pings();
        idle(290_000);
        assertEquals(pings, _cube.pings());
        toggle.performClick();
        assertTrue(SettingsManager.getAlwaysOn(_app));
        idle(1000);
        assertEquals(pings + 1, _cube.pings());
        idle(600_000);
        assertTrue(_cube.isConnected());
        assertTrue(_cube.pings() >= pings + 3);

        // The colour profiles and the Lab adjustment
        choose(settings, R.string.rgb_color_profile, 1);
        // Row 1 of each profile list must store Adobe RGB and USswopv2.
        assertEquals("Adobe RGB", SettingsManager.getRGBColorProfileName(_app));
        choose(settings, R.string.cmyk_color_profile, 1);
        assertEquals("USswopv2", SettingsManager.getCMYKColorProfileCode(_app));
        // L and b are moved to 175 and 140, expected back as 2.5 and -1; a is left alone and stays
        // 0.
        tap(settings.getWindow().getDecorView(), _app.getString(R.string.lab_adjustment));
        ((SeekBar) dialogView().findViewById(R.id.seekL)).setProgress(175);
        ((SeekBar) dialogView().findViewById(R.id.seekB)).setProgress(140);
        dialogView().findViewById(R.id.btnOk).performClick();
        assertEquals(2.5f, SettingsManager.getLAdjustment(_app), 1e-4f);
        assertEquals(0f, SettingsManager.getAAdjustment(_app), 1e-4f);
        assertEquals(-1f, SettingsManager.getBAdjustment(_app), 1e-4f);
    }

    /**
     * Opens a settings item by its label text, then clicks the given row of the newest list
     * dialog.
     */
    private static void choose(Activity screen, int item, int row) {
        tap(screen.getWindow().getDecorView(), screen.getString(item));
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(row);
    }

    /**
     * Of the disconnected and ready labels, the expected one is at alpha 1 and the other at 0,
     * within 0.01.
     */
    private static void assertPico(View pico, int shown) {
        for (int id : new int[]{R.id.lblDisconnected, R.id.lblReady})
            assertEquals(id == shown ? 1f : 0f, pico.findViewById(id).getAlpha(), 0.01f);
    }

    private static void assertLab(float l, float a, float b, LAB lab) {
        assertEquals(l, lab.l, 1e-3f);
        assertEquals(a, lab.a, 1e-3f);
        assertEquals(b, lab.b, 1e-3f);
    }
}
