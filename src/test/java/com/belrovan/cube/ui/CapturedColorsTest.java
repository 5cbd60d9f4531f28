/*
 * UI tests that drive real activities through the Screens helpers, on a fresh app with a simulated
 * cube device. One test scans through the device and follows the captured colour onto the colour
 * data screen and into the grid. The others seed five captured colours with seededScreen. They
 * then exercise search, colour-family filters, select-mode delete, adding to a new collection, and
 * sharing as CSV or as a cloud link. Each checks both the grid count on screen and the stored
 * captured colours.
 */
package com.belrovan.cube.ui;

import static com.belrovan.cube.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.Filters;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.host.AwsLocalServer;
import com.belrovan.cube.host.CubeDevice;
import com.belrovan.cube.ui.activity.MainActivity;
import com.belrovan.cube.ui.activity.capturedcolors.CapturedColorsActivity;
import com.belrovan.cube.ui.activity.collections.FolderSelectActivity;
import com.belrovan.cube.ui.activity.colordata.ColorDataActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Scanning, and the captured colours screen. */
@RunWith(RobolectricTestRunner.class)
public class CapturedColorsTest {
    /**
     * Holds the seeded ids in insertion order. Seeding is newest first, so _ids index i is also
     * the grid position i that select() taps.
     */
    private final List<Long> _ids = new ArrayList<>();
    private CubeDevice _cube;

    @Before
    public void setUp() throws Exception {
        // freshAppWithCube returns the simulated device that scan() presses.
        _cube = freshAppWithCube();
    }

    /**
     * The pico button scans with the Settings Lab adjustment applied: the colour is captured and
     * its colour data opens, or on the captured colours screen it joins the grid.
     */
    @Test
    public void aScanIsCapturedAndShown() throws Exception {
        // The stored adjustment is added to each scanned value. For example, 52.5+1.5=54.0,
        // -12.25-2=-14.25 shown as -14.3, and 30+0.5=30.5, which is the string checked at 470.
        SettingsManager.saveLabAdjustment(app(), 1.5f, -2f, 0.5f);
        MainActivity main = start(MainActivity.class);
        // Gives the main screen 2000 ms of looper time before the scan is sent.
        run(2000);
        scan(main, _cube, new LAB(52.5f, -12.25f, 30f));
        // The scanned colour opens ColorDataActivity with its new captured swatch in
        // "extraSwatch", and that swatch is the newest captured one.
        UserSwatch shown = (UserSwatch) next(main, ColorDataActivity.class).getIntent().getSerializableExtra("extraSwatch");
        assertEquals(((UserSwatch) captured().get(0)).id, shown.id);
        assertEquals("54.0, -14.3, 30.5", shown.lab.toFormatString());

        CapturedColorsActivity screen = start(CapturedColorsActivity.class);
        scan(screen, _cube, new LAB(40f, 10f, -5f));
        // On the captured colours screen a scan starts no activity; the colour is added to the
        // grid instead.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(2, count(screen, R.id.list));
        assertEquals(2, captured().size());
    }

    @Test
    public void searchAndColourFamilyNarrowTheGrid() throws Exception {
        CapturedColorsActivity screen = seededScreen();
        click(screen, R.id.btnSearch);
        ((TextView) screen.findViewById(R.id.txtSearch)).setText("pop");
        // Search applies only after looper time passes. "pop" matches the one named swatch, Poppy,
        // and clearing the text brings back all five.
        run(600);
        assertEquals(1, count(screen, R.id.list));
        ((TextView) screen.findViewById(R.id.txtSearch)).setText("");
        run(600);
        assertEquals(5, count(screen, R.id.list));

        click(screen, R.id.btnFilter);
        // The colour chips sit in the dialog in Filters.Type order, so a type's ordinal is its
        // child index.
        ViewGroup colours = dialog().findViewById(R.id.layColors);
        click(colours.getChildAt(Filters.Type.Blue.ordinal()));
        // Blue keeps the three blues. Adding Favorite brings the count to 4, so the chosen filters
        // combine as a union. Clearing the filters shows all five again.
        assertEquals(3, count(screen, R.id.list));
        click(colours.getChildAt(Filters.Type.Favorite.ordinal()));
        assertEquals(4, count(screen, R.id.list));
        click(screen, R.id.btnFilterClear);
        assertEquals(5, count(screen, R.id.list));
    }

    /** Three unnamed captured colours selected, one deselected: exactly the other two go. */
    @Test
    public void deleteRemovesExactlyTheSelectedColours() throws Exception {
        CapturedColorsActivity screen = seededScreen();
        // Taps toggle. Position 2 is tapped twice, so only positions 1 and 3 stay selected, and
        // 510 expects ids 0, 2 and 4 to remain.
        select(screen, 1, 2, 3, 2);
        click(screen.findViewById(R.id.selectView).findViewById(R.id.btnDelete));
        // The selection bar's delete only opens a confirmation; nothing is removed until the
        // dialog's delete is pressed.
        click(dialog().findViewById(R.id.btnDelete));
        List<Long> left = new ArrayList<>();
        for (Swatch swatch : captured())
            left.add(((UserSwatch) swatch).id);
        assertEquals(Arrays.asList(_ids.get(0), _ids.get(2), _ids.get(4)), left);
        assertEquals(3, count(screen, R.id.list));
    }

    /** The new collection is made before the collections have loaded. */
    @Test
    public void theSelectionGoesIntoANewCollection() throws Exception {
        CapturedColorsActivity screen = seededScreen();
        select(screen, 0, 4);
        click(screen.findViewById(R.id.selectView).findViewById(R.id.btnAdd));
        List<Runnable> loads = new ArrayList<>();
        // Queued AsyncTask work is held in loads instead of running, so the folder list has not
        // loaded when the new collection is created. The finally block restores the default
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        FolderSelectActivity folders;
        try {
            folders = next(screen, FolderSelectActivity.class);
            // Row 0 of the folder list carries the add button that asks for a new collection's
            // name.
            clickItem(folders, R.id.lstMain, 0, R.id.btnAdd);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        AlertDialog input = (AlertDialog) dialog();
        ((TextView) input.findViewById(R.id.txtName)).setText("Kitchen");
        click(input.getButton(AlertDialog.BUTTON_POSITIVE));
        // The list shows two rows straight after the name is entered, before any held load has
        // run.
        assertEquals(2, count(folders, R.id.lstMain));
        // Running the held loads and settling the looper lets the loads finish before the new
        // collection is tapped.
        loads.forEach(Runnable::run);
        settle();
        // Row 1 is the new collection. Tapping it adds the selection there and returns to the
        // grid.
        clickItem(folders, R.id.lstMain, 1, 0);
        back(folders, screen);

        Folder kitchen = DataManager.getFolders(screen, DataManager.Type.UserCollections).get(0);
        assertEquals("Kitchen", kitchen.name);
        List<Swatch> added = DataManager.getSwatches(screen, kitchen).items;
        // Positions 0 and 4 are Poppy and the unnamed green, added in that order. All five
        // captured colours stay, so adding copies rather than moves.
        assertEquals(Arrays.asList("Poppy", ""), Arrays.asList(added.get(0).name, added.get(1).name));
        assertEquals(5, captured().size());
    }

    @Test
    public void theSelectionIsSharedAsCsvOrAsACloudLinkToCopy() throws Exception {
        CapturedColorsActivity screen = seededScreen();
        select(screen, 0, 4);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        // Without a registered handler for text/csv sends, the CSV share intent would resolve to
        // nothing. The package and class here exist only in the shadow package manager.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/csv"), mail);
        click(screen.findViewById(R.id.selectView).findViewById(R.id.btnShare));
        click(dialog().findViewById(R.id.btnExportCsv));
        // The CSV export starts an ACTION_SEND activity.
        assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());

        // The link itself and the no-network failure: ui/dialog/CloudShareTest
        AwsLocalServer server = new AwsLocalServer(Uri.parse(screen.getString(R.string.aws_endpoint)).getPort());
        // The local server listens on the port of the app's aws_endpoint resource, so the cloud
        // share upload reaches it.
        server.start();
        try {
            click(screen.findViewById(R.id.selectView).findViewById(R.id.btnShare));
            click(dialog().findViewById(R.id.btnCloudShare));
            Dialog cloud = dialog();
            String link = text(cloud.findViewById(R.id.layLink), R.id.lblLink);
            click(cloud.findViewById(R.id.btnCopy));
            // Copy puts exactly the shown link on the clipboard and reveals the copied label.
            assertEquals(link, clipboard());
            assertEquals(View.VISIBLE, cloud.findViewById(R.id.lblCopied).getVisibility());
            click(cloud.findViewById(R.id.btnShare));
            // Share starts a chooser whose wrapped intent carries the same link as EXTRA_TEXT.
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop();
        }
    }

    /** Poppy (red, named), three unnamed blues, a green favourite; newest first. */
    private CapturedColorsActivity seededScreen() throws Exception {
        UserDataManager db = UserDataManager.get(app());
        // The first value has a large positive a (red). The middle three have negative b (blue),
        // and the last has strongly negative a (green). These give the filter counts above.
        LAB[] labs = { new LAB(44.5f, 60f, 45f), new LAB(50f, -5f, -40f), new LAB(48f, -4f, -38f),
                new LAB(46f, -6f, -36f), new LAB(60f, -45f, 30f) };
        for (int i = 0; i < labs.length; i++) {
            // The second argument falls by 1000 per index, from 5000 down to 1000, which puts
            // index i at grid position i. Folder 0 is the captured colours folder.
            UserSwatch swatch = db.insertSwatch(new UserSwatch(labs[i], 5000 - i * 1000), 0);
            _ids.add(swatch.id);
            if (i == 0)
                db.updateSwatchName(swatch, "Poppy");
            if (i == 4)
                db.updateSwatchFavorite(swatch, true);
        }
        return start(CapturedColorsActivity.class);
    }

    /** Enters select mode and taps the grid items at these positions in turn. */
    private static void select(CapturedColorsActivity screen, int... positions) throws Exception {
        // select mode must be entered before taps on colorView toggle selection instead of opening
        // the colour.
        click(screen, R.id.btnSelect);
        for (int position : positions)
            clickItem(screen, R.id.list, position, R.id.colorView);
    }
}
