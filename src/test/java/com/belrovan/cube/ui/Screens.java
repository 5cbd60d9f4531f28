package com.belrovan.cube.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrovan.cube.R;
import com.belrovan.cube.bt.CubeManager;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.FreshState;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.host.CubeDevice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the screens as a user would: the app's own intents start the next screen, results go back
 * to the screen that asked, background tasks are waited for.
 */
final class Screens {
    /** This test's application (each test has its own). */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private Screens() {
    }

    /** A fresh app past its onboarding, with a Cube stand-in in reach. */
    static CubeDevice freshAppWithCube() throws Exception {
        FreshState.reset();
        SettingsManager.setWelcomeComplete(app());
        SettingsManager.setLatestNewsViewedComplete(app());
        Field instance = CubeManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return new CubeDevice(app(), "C0:BE:00:00:00:01", "CB-0042");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> type) throws Exception {
        return start(type, new Intent(app(), type));
    }

    /** Starts the screen the given one started last, checking it is the expected one. */
    static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void back(Activity child, Activity parent) throws Exception {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        settle();
    }

    /** Lets background tasks finish and the main thread run what they posted. */
    static void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            FreshState.awaitTasks();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void run(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    static void scan(Activity screen, CubeDevice cube, LAB lab) throws Exception {
        cube.pointAt(lab);
        click(screen, R.id.btnPico);
        run(500);
    }

    static void click(View view) throws Exception {
        view.performClick();
        settle();
    }

    static void click(Activity activity, int id) throws Exception {
        click(activity.findViewById(id));
    }

    /** The list's item at a position, the list laid out tall enough to hold every item. */
    static View item(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the list's item at a position, or the view with this id in it (id 0: the item). */
    static void clickItem(Activity screen, int listId, int position, int id) throws Exception {
        View item = item((RecyclerView) screen.findViewById(listId), position);
        click(id != 0 ? item.findViewById(id) : item);
    }

    /** The texts of the TextView with this id in each of the list's items that has one. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (item(list, i).findViewById(id) instanceof TextView)
                texts.add(text(item(list, i), id));
        return texts;
    }

    static int count(Activity screen, int listId) {
        return ((RecyclerView) screen.findViewById(listId)).getAdapter().getItemCount();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String clipboard() {
        return app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    static List<Swatch> captured() throws Exception {
        return DataManager.getSwatches(app(), DataManager.getCapturedColorsFolder(app())).items;
    }
}
