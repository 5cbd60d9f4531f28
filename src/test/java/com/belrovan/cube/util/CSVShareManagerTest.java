/*
 * Shares a selection of two swatches as a CSV file through CSVShareManager. The first swatch is
 * saved and given a name containing a comma and quotes; the second is never saved or named. With
 * no app registered for ACTION_SEND of text/csv, shareCsv throws "No email app found". Once one is
 * registered, the test checks the started intent, its file-provider URI and the exact text written
 * under filesDir/share.
 */
package com.belrovan.cube.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.FreshState;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CSVShareManagerTest {

    @Test
    public void selectionIsSharedAsCsvAttachmentThroughTheFileProvider() throws Exception {
        FreshState.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserDataManager db = UserDataManager.get(activity);
        // Saved into the default folder, so that it can then be renamed through the database.
        UserSwatch door = db.insertSwatch(new UserSwatch(new LAB(44.5f, 60f, 45f)), UserDataManager.FOLDER_DEFAULT_ID);
        // The comma and the quotes test CSV quoting: the expected row wraps the field in quotes
        // and doubles each inner quote.
        db.updateSwatchName(door, "Door, \"red\"");
        // The second swatch is neither inserted nor named, so its Name column comes out empty.
        List<Swatch> selection = Arrays.<Swatch>asList(door, new UserSwatch(new LAB(100f, 0f, 0f)));

        try {
            // At this point nothing resolves the share intent, so the call must fail with the
            // message checked below.
            CSVShareManager.shareCsv(activity, selection);
            fail("shared without an app to take it");
        } catch (Exception e) {
            assertEquals("No email app found", e.getMessage());
        }

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        // The ResolveInfo is registered for ACTION_SEND with type text/csv, so the share intent
        // now finds an app to take it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/csv"), mail);
        CSVShareManager.shareCsv(activity, selection);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The read grant lets the receiving app open the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.belrovan.cube.fileprovider/share/palette_export.csv", uri.toString());
        // The file sits under filesDir/share, which matches the "share" segment of the provider
        // URI above.
        String csv = new String(Files.readAllBytes(new File(activity.getFilesDir(), "share/palette_export.csv").toPath()), StandardCharsets.UTF_8);
        // A header row, then one row per swatch in selection order, each ending in CRLF. Float
        // fields are printed by toString, so 100f appears as 100.0.
        assertEquals("Name,L,A,B,HEX,Match name,Match code,Match collection\r\n"
                + "\"Door, \"\"red\"\"\",44.5,60.0,45.0,#C52A22,Poppy Field,AG-2055,Ashgrove Paints - Interior\r\n"
                + ",100.0,0.0,0.0,#FFFFFF,Chalk White,AG-1002,Ashgrove Paints - Interior\r\n", csv);
    }
}
