/*
 * UI tests of the collections list and its screens, opened from the main screen's drawer after
 * seeding one user collection that holds one captured colour. The list shows a category row first,
 * then official and user collections together, sorted by title. The tests open an official
 * collection and one of its paints, rename the user collection on back and delete it, and check
 * that a subscription-gated collection stays locked. A separate test shows a TextInputDialog
 * twice.
 */
package com.belrovan.cube.ui;

import static com.belrovan.cube.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.ui.activity.MainActivity;
import com.belrovan.cube.ui.activity.collections.CollectionActivity;
import com.belrovan.cube.ui.activity.collections.CollectionsActivity;
import com.belrovan.cube.ui.activity.colordata.ColorDataActivity;
import com.belrovan.cube.ui.dialog.TextInputDialog;
import com.belrovan.cube.ui.dialog.auth.LatestNewsDialog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The collections screens as the drawer opens them. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    private CollectionsActivity _all;
    private RecyclerView _list;

    @Before
    public void setUp() throws Exception {
        freshAppWithCube();
        UserDataManager db = UserDataManager.get(app());
        // insertCollection returns the new folder, whose id the swatch is inserted under.
        db.insertSwatch(new UserSwatch(new LAB(70f, 5f, 20f)), db.insertCollection("Kitchen").id);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.drawerCollections);
        _all = next(main, CollectionsActivity.class);
        // Row 0 is the all-collections category, and titles follow in alphabetical order. With
        // this data, row 1 is the first official collection, row 2 the locked one, and row 3 the
        // user's "Kitchen".
        _list = _all.findViewById(R.id.list);
    }

    /** A dialog object shown again takes its form into the new window. */
    @Test
    public void aDialogShownTwiceShowsItsFormAgain() throws Exception {
        TextInputDialog name = new TextInputDialog(_all, R.string.collection_name, new TextInputDialog.OnActionListener() {
            @Override public void onOK(String text) { }
            @Override public void onCancel() { }
        });
        name.show();
        // The first window is dismissed before showing again, so the check is that the second
        // window holds the name field too.
        dialog().dismiss();
        name.show();
        assertTrue(dialog().isShowing());
        assertTrue(dialog().findViewById(R.id.txtName).isShown());
    }

    /** Official and user collections under the category; a paint opens with its collection shown. */
    @Test
    public void browseTheCollectionsAndOpenOne() throws Exception {
        assertEquals(_all.getString(R.string.all_collections), text(item(_list, 0), R.id.lbl));
        assertEquals(Arrays.asList("Ashgrove Paints", "Chromaref", "Kitchen", "Northmoor Heritage"),
                texts(_list, R.id.lblTitle));
        // Row 1 opens the first official collection, which lists 18 paints.
        clickItem(_all, R.id.list, 1, 0);
        CollectionActivity ashgrove = next(_all, CollectionActivity.class);
        assertEquals(18, count(ashgrove, R.id.list));

        // Opening its first paint shows the collection name with its category, and the category is
        // made visible.
        clickItem(ashgrove, R.id.list, 0, R.id.colorView);
        ColorDataActivity data = next(ashgrove, ColorDataActivity.class);
        assertEquals("Ashgrove Paints", text(data, R.id.lblCollectionName));
        assertEquals("Interior", text(data, R.id.lblCollectionCategory));
        assertEquals(View.VISIBLE, data.findViewById(R.id.lblCollectionCategory).getVisibility());
    }

    @Test
    public void aUserCollectionIsRenamedOnBackAndDeleted() throws Exception {
        clickItem(_all, R.id.list, 3, 0);
        CollectionActivity kitchen = next(_all, CollectionActivity.class);
        ((TextView) kitchen.findViewById(R.id.txtTitle)).setText("Pantry");
        // The edited title is saved on back. After returning, the list re-sorts, so "Pantry" moves
        // from row 3 to the last row, 4.
        kitchen.onBackPressed();
        back(kitchen, _all);
        assertEquals("Pantry", DataManager.getFolders(_all, DataManager.Type.UserCollections).get(0).name);
        assertEquals(Arrays.asList("Ashgrove Paints", "Chromaref", "Northmoor Heritage", "Pantry"),
                texts(_list, R.id.lblTitle));

        // Official rows hide their delete icon; only user collections can be deleted.
        assertEquals(View.GONE, item(_list, 1).findViewById(R.id.imgDelete).getVisibility());
        clickItem(_all, R.id.list, 4, R.id.imgDelete);
        // Deleting takes the dialog's confirmation, and afterwards both the stored collections and
        // the on-screen list lose the folder.
        click(dialog().findViewById(R.id.btnDelete));
        assertTrue(DataManager.getFolders(_all, DataManager.Type.UserCollections).isEmpty());
        assertEquals(Arrays.asList("Ashgrove Paints", "Chromaref", "Northmoor Heritage"), texts(_list, R.id.lblTitle));
    }

    @Test
    public void aPantoneCollectionStaysLockedWithoutThePermission() throws Exception {
        // Row 2 is tagged with the subscription label. Without the permission, tapping it starts
        // no activity and shows a LatestNewsDialog instead.
        assertEquals(_all.getString(R.string.subscription), text(item(_list, 2), R.id.tv_tagText));
        clickItem(_all, R.id.list, 2, 0);
        assertNull(shadowOf(_all).getNextStartedActivity());
        assertTrue(dialog() instanceof LatestNewsDialog);
        assertTrue(dialog().isShowing());
    }
}
