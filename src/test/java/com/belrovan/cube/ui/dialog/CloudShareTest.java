/*
 * Shares every captured colour to the cloud from CapturedColorsActivity and checks what
 * CloudShareDialog ends up showing. Each test saves two named swatches to a fresh database, opens
 * the screen, then takes the path Select, All, Share, then the cloud option. With an
 * AwsLocalServer listening on the port of aws_endpoint, the dialog shows a link whose last path
 * segment downloads, through AWSUtils, to the same names and LAB values. With no active network it
 * shows its failure text instead. Background tasks are awaited before each main-looper idle, so
 * their results are on screen when checked.
 */
package com.belrovan.cube.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.FreshState;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.host.AwsLocalServer;
import com.belrovan.cube.ui.activity.capturedcolors.CapturedColorsActivity;
import com.belrovan.cube.util.AWSUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Cloud share of the captured colours' selection: CapturedColorsActivity, ShareOptionsDialog and
 * CloudShareDialog, against the local S3 and Cognito stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudShareTest {

    @Test
    public void theSelectionIsSharedAsALinkThatDownloadsBack() throws Exception {
        Activity activity = capturedColors();
        // The port comes from the app's own aws_endpoint string, so the app's requests reach this
        // server. Stopping it in finally frees the port even when an assertion fails.
        AwsLocalServer server = new AwsLocalServer(Uri.parse(activity.getString(R.string.aws_endpoint)).getPort());
        server.start();
        try {
            Dialog dialog = shareSelection(activity);
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.layLink).getVisibility());
            String link = ((TextView) dialog.findViewById(R.id.lblLink)).getText().toString();
            assertTrue(link, link.startsWith("https://share.example/cube/"));
            // Analytics events are logged under the tag "FA" as "name {key=value}". The last one
            // must be the share, with color_count 2 for the two swatches selected.
            List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FA");
            assertEquals("share_cloud {color_count=2}", events.get(events.size() - 1).msg);

            // Keyed by name. remove() makes each name match at most once, so a repeated or unknown
            // name gets null and fails on lab.l.
            Map<String, LAB> selection = new HashMap<>();
            selection.put("Moss", new LAB(52.5f, -12.25f, 30f));
            selection.put("Mist", new LAB(88.125f, 3.5f, -7.75f));
            List<Swatch> shared = AWSUtils.downloadShareColors(activity, Uri.parse(link).getLastPathSegment());
            assertEquals(2, shared.size());
            for (Swatch swatch : shared) {
                LAB lab = selection.remove(swatch.name);
                // A delta of 0 demands an exact round trip. The chosen values, such as 88.125 and
                // -7.75, are exact in binary floating point.
                assertEquals(lab.l, swatch.lab.l, 0);
                assertEquals(lab.a, swatch.lab.a, 0);
                assertEquals(lab.b, swatch.lab.b, 0);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutNetworkTheDialogShowsItsFailure() throws Exception {
        Activity activity = capturedColors();
        // With no active network the app finds no connection, and the dialog must report it
        // without contacting any server.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Dialog dialog = shareSelection(activity);
        TextView failure = dialog.findViewById(R.id.lblFailure);
        assertEquals(View.VISIBLE, failure.getVisibility());
        assertEquals(activity.getString(R.string.no_internet_connection_found), failure.getText().toString());
        // The loader is hidden again once the failure is shown.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.loader).getVisibility());
    }

    /** The captured colours screen, loaded with two named colours. */
    private static Activity capturedColors() throws Exception {
        // reset() returns the context the database is opened with. Each swatch is inserted into
        // folder 0 and then named through the object insertSwatch returned.
        UserDataManager db = UserDataManager.get(FreshState.reset());
        db.updateSwatchName(db.insertSwatch(new UserSwatch(new LAB(52.5f, -12.25f, 30f)), 0L), "Moss");
        db.updateSwatchName(db.insertSwatch(new UserSwatch(new LAB(88.125f, 3.5f, -7.75f)), 0L), "Mist");
        Activity loaded = Robolectric.buildActivity(CapturedColorsActivity.class).setup().get();
        idle();
        return loaded;
    }

    /** Select, All, Share, then the cloud option; returns the cloud share dialog once it is done. */
    private static Dialog shareSelection(Activity activity) throws Exception {
        activity.findViewById(R.id.btnSelect).performClick();
        activity.findViewById(R.id.btnAll).performClick();
        activity.findViewById(R.id.btnShare).performClick();
        // The latest dialog at this point is the share options. Its cloud button opens the cloud
        // share dialog, which becomes the latest once the tasks and the looper have run.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCloudShare).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void idle() throws Exception {
        // Background tasks are awaited first, so the results they post are already queued when the
        // main looper runs.
        FreshState.awaitTasks();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
