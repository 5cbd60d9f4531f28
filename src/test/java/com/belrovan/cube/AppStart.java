/*
 * Starts the app under Robolectric with local web API and AWS servers and a simulated Cube device.
 * It then follows the chain of activities that the launcher activity starts, until one starts no
 * other. Finally it prints the visible texts of that last screen and renders it to a PNG.
 * Bluetooth, the LE feature and the location permission are set before the first activity is
 * built, so they are already in place when that activity is created. main runs the JUnit class
 * outside a build tool and turns its result into an exit code.
 */
package com.belrovan.cube;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrovan.cube.host.AwsLocalServer;
import com.belrovan.cube.host.CubeDevice;
import com.belrovan.cube.host.PaletteApiServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric the way Android starts it, the Application and the
 * launcher activity named in the manifest, with the Cube, web API and AWS stand-ins. It prints the
 * texts on the screen and saves a PNG of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // With this off, Robolectric instruments the Android framework jar at run time instead of
        // loading a pre-instrumented one.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The exit code is 0 only when every test in the class passed, and 1 otherwise.
        System.exit(new JUnitCore().run(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        PaletteApiServer server = new PaletteApiServer(PaletteApiServer.DEFAULT_PORT, System.out);
        server.start();
        AwsLocalServer aws = new AwsLocalServer(AwsLocalServer.DEFAULT_PORT);
        aws.start();
        Application app = RuntimeEnvironment.getApplication();
        // The shadow adapter is switched on and the LE feature is declared, so
        // BTUtils.isBTLEEnabled returns true inside the app.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new CubeDevice(app, "C0:BE:00:00:00:01", "CB-0001");

        // This is the same intent the home screen would send for this package.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The launcher activity, then each screen it starts in turn, as the system would show them.
        while (intent != null && intent.getComponent() != null) {
            // setup() takes the activity through create, start, resume and visible, as the system
            // would before the first frame.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Runs posted and delayed main-thread work within five seconds of simulated time,
            // which is where a screen may start the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // When this activity started nothing the result is null, which ends the loop and
            // leaves activity holding the last screen.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(screen);
        // The decor view has a size only because setup laid it out; ARGB_8888 keeps full colour
        // and alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
        aws.stop();
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so only texts
        // actually on screen are printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        // Recurses depth first in child order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
