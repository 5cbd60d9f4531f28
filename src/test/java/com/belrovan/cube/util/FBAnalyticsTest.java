/*
 * Checks that a button press on a connected cube device logs a scan event carrying the measured
 * LAB values and the device's serial. The test resets app state, clears CubeManager's singleton
 * and turns on the Bluetooth adapter, the LE feature and fine location. It then creates a
 * CubeDevice, opens Settings and lets five seconds of main-looper time pass before aiming the
 * device and pressing its button. After one more second the last "FA" log entry must be the scan
 * event.
 */
package com.belrovan.cube.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belrovan.cube.bt.CubeManager;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.FreshState;
import com.belrovan.cube.host.CubeDevice;
import com.belrovan.cube.ui.activity.settings.SettingsActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FBAnalyticsTest {

  @Test
  public void aScanLogsItsEventWithColorAndSerial() throws Exception {
    FreshState.reset();
    // Clearing the field through reflection means no manager left by an earlier test is reused
    // under this test's Bluetooth setup.
    Field instance = CubeManager.class.getDeclaredField("_instance");
    instance.setAccessible(true);
    instance.set(null, null);
    Application app = RuntimeEnvironment.getApplication();
    // Adapter enabled, LE feature present and fine location granted are all set before any screen
    // starts.
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // The serial given here is the one the event must carry as device_serial.
    CubeDevice device = new CubeDevice(app, "C0:BE:00:00:00:01", "CB-0042");

    Robolectric.buildActivity(SettingsActivity.class).setup();
    // Five seconds pass on the main looper's clock so the work Settings starts is done before the
    // device is used.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    device.pointAt(new LAB(62.5f, -10.25f, 33f));
    device.pressButton();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FA");
    // The analytics log sorts keys through a TreeSet, so color_a, color_b, color_l and
    // device_serial appear in that order whatever order they were put in.
    assertEquals("scan {color_a=-10.25, color_b=33.0, color_l=62.5, device_serial=CB-0042}",
        events.get(events.size() - 1).msg);
  }
}
