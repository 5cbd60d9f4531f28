/*
 * Robolectric tests that walk the compare-colours flow as a user would, using the Screens helpers
 * to start each next screen from the intent the last one fired and to hand results back. A
 * reference is chosen from a collection, the last used colour or a scan, then a comparison, after
 * which the select screen opens side by side. The tests also check what outlives the flow: the
 * recent pair on the landing screen, the stored last used reference and a reference kept across
 * recreation.
 */
package com.belrovan.cube.ui;

import static com.belrovan.cube.ui.Screens.*;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.ComparePair;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.host.CubeDevice;
import com.belrovan.cube.ui.activity.MainActivity;
import com.belrovan.cube.ui.activity.collections.CollectionActivity;
import com.belrovan.cube.ui.activity.collections.CollectionsActivity;
import com.belrovan.cube.ui.activity.comparecolors.CompareColorsLandingActivity;
import com.belrovan.cube.ui.activity.comparecolors.CompareColorsSelectActivity;
import com.belrovan.cube.ui.activity.comparecolors.SideBySideActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Comparing two colours, from the drawer to side by side. */
@RunWith(RobolectricTestRunner.class)
public class CompareColorsTest {
    private CubeDevice _cube;

    @Before
    public void setUp() throws Exception {
        // Clears stored state and the static CubeManager singleton, and enables Bluetooth, BLE and
        // location, so each test reaches the device afresh.
        _cube = freshAppWithCube();
    }

    /** Reference picked in a collection, comparison in the captured colours; the pair is then recent. */
    @Test
    public void pickedColoursAreComparedAndListedAsRecent() throws Exception {
        // Inserted at position 0 so it is the first captured colour, the one picked as the
        // comparison later.
        UserSwatch brick = UserDataManager.get(app()).insertSwatch(new UserSwatch(new LAB(45f, 20f, 15f)), 0);
        UserDataManager.get(app()).updateSwatchName(brick, "Brick");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.drawerCompareColors);
        CompareColorsLandingActivity landing = next(main, CompareColorsLandingActivity.class);
        // Nothing has been compared yet, so the recent section is hidden; after the flow it holds
        // exactly one card.
        assertEquals(View.GONE, landing.findViewById(R.id.layRecentlyCompared).getVisibility());
        click(landing, R.id.btnSelectColors);
        CompareColorsSelectActivity select = next(landing, CompareColorsSelectActivity.class);

        // The third reference option opens the collections screen; item 1 there is the collection
        // whose first colour becomes the reference.
        click(((ViewGroup) select.findViewById(R.id.layRefOptions)).getChildAt(2));
        CollectionsActivity collections = next(select, CollectionsActivity.class);
        clickItem(collections, R.id.list, 1, 0);
        CollectionActivity ashgrove = next(collections, CollectionActivity.class);
        clickItem(ashgrove, R.id.list, 0, R.id.colorView);
        // Results travel back one screen at a time, collection to collections, then collections to
        // select, in the order the app would deliver them.
        back(ashgrove, collections);
        back(collections, select);
        Swatch paint = DataManager.getSwatches(app(), DataManager.getOfficialFolder(app(), "Ashgrove Paints - Interior")).items.get(0);
        assertEquals(View.VISIBLE, select.findViewById(R.id.btnChange).getVisibility());
        assertEquals(paint.sRgb(), ((ColorDrawable) select.findViewById(R.id.viewRefColor).getBackground()).getColor());

        click(((ViewGroup) select.findViewById(R.id.layComOptions)).getChildAt(0));
        CollectionActivity captured = next(select, CollectionActivity.class);
        clickItem(captured, R.id.list, 0, R.id.colorView);
        back(captured, select);
        // With both colours chosen, the select screen starts side by side itself, without another
        // click.
        SideBySideActivity sideBySide = next(select, SideBySideActivity.class);
        assertEquals(paint.displayTitle() + " / Brick", text(sideBySide, R.id.lblRefName) + " / " + text(sideBySide, R.id.lblComName));

        select.onBackPressed();
        back(select, landing);
        ViewGroup recent = landing.findViewById(R.id.layRecentlyComparedList);
        assertEquals(1, recent.getChildCount());
        click(recent.getChildAt(0).findViewById(R.id.card));
        sideBySide = next(landing, SideBySideActivity.class);
        assertEquals(paint.displayTitle() + " / Brick", text(sideBySide, R.id.lblRefName) + " / " + text(sideBySide, R.id.lblComName));
    }

    /** A recreated screen is still at the comparison step with its reference. */
    @Test
    public void aRecreatedScreenKeepsItsReference() throws Exception {
        SettingsManager.saveLastUsedCompareColor(app(), new LAB(60f, 0f, 0f));
        ActivityController<CompareColorsSelectActivity> controller = Robolectric.buildActivity(CompareColorsSelectActivity.class).setup();
        run(2000);
        click(controller.get(), R.id.layLastUsed);
        // The reference taken from last used must survive recreation, so one scan is enough to
        // open side by side with 60, 0, 0 as the reference.
        controller.recreate();
        run(2000);
        scan(controller.get(), _cube, new LAB(70f, -20f, 10f));
        SideBySideActivity sideBySide = next(controller.get(), SideBySideActivity.class);
        assertEquals("60.0, 0.0, 0.0 / 70.0, -20.0, 10.0", text(sideBySide, R.id.lblRefLab) + " / " + text(sideBySide, R.id.lblComLab));
    }

    /** Last used, changed for a scanned reference, a scanned comparison, then a live rescan. */
    @Test
    public void scannedColoursAreComparedAndRescanReplacesTheComparison() throws Exception {
        SettingsManager.saveLastUsedCompareColor(app(), new LAB(60f, 0f, 0f));
        CompareColorsSelectActivity select = start(CompareColorsSelectActivity.class);
        run(2000);
        click(select, R.id.layLastUsed);
        assertEquals(new UserSwatch(new LAB(60f, 0f, 0f)).sRgb(), ((ColorDrawable) select.findViewById(R.id.viewRefColor).getBackground()).getColor());
        // Change clears the reference and hides the button; the next scan becomes the reference,
        // bringing the button back, and the one after it the comparison.
        click(select, R.id.btnChange);
        assertEquals(View.GONE, select.findViewById(R.id.btnChange).getVisibility());

        scan(select, _cube, new LAB(30f, 10f, -20f));
        assertEquals(View.VISIBLE, select.findViewById(R.id.btnChange).getVisibility());
        scan(select, _cube, new LAB(70f, -20f, 10f));
        SideBySideActivity sideBySide = next(select, SideBySideActivity.class);
        assertEquals("30.0, 10.0, -20.0 / 70.0, -20.0, 10.0", text(sideBySide, R.id.lblRefLab) + " / " + text(sideBySide, R.id.lblComLab));

        // A scan on side by side replaces only the comparison, 70, -20, 10 becoming 55, 5, 40,
        // while the reference stays 30, 10, -20.
        scan(sideBySide, _cube, new LAB(55f, 5f, 40f));
        assertEquals("30.0, 10.0, -20.0 / 55.0, 5.0, 40.0", text(sideBySide, R.id.lblRefLab) + " / " + text(sideBySide, R.id.lblComLab));
        // Both pairs are kept, newest first, and the last used reference is now the scanned 30
        // rather than the stored 60.
        List<ComparePair> recent = SettingsManager.getRecentComparedColorsList(app());
        assertEquals(2, recent.size());
        assertEquals(55f, recent.get(0).swatch2.lab.l, 1e-4);
        assertEquals(30f, SettingsManager.getLastUsedCompareColor(app()).l, 1e-4);
    }
}
