/*
 * Checks UserDataManager writes against what DataManager reads back, starting each test from reset
 * app data. A captured colour saved to the default folder is renamed, favoured and deleted. A
 * collection and a palette each receive a copy of an official paint. A blank rename falls back to
 * the default folder name. Deleting the collection removes its swatch while the palette's copy
 * stays, and the default folder itself cannot be deleted.
 */
package com.belrovan.cube.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    private Context _context;
    private UserDataManager _db;

    @Before
    public void setUp() throws Exception {
        // Each test starts from empty user data, which is what lets the reads at index 0 below
        // pick out the swatch this test inserted.
        _context = FreshState.reset();
        _db = UserDataManager.get(_context);
    }

    @Test
    public void capturedColourIsRenamedFavouredAndDeleted() throws Exception {
        UserSwatch captured = _db.insertSwatch(new UserSwatch(new LAB(40f, 10f, 10f)), UserDataManager.FOLDER_DEFAULT_ID);
        // The name has leading, trailing and doubled spaces; the read-back at 43 expects "Hall
        // rug", so storing trims the ends and collapses the inner run to one space.
        _db.updateSwatchName(captured, "  Hall   rug ");
        _db.updateSwatchFavorite(captured, true);

        // The captured colours folder is how DataManager reads back what was inserted under
        // FOLDER_DEFAULT_ID.
        Folder capturedColors = DataManager.getCapturedColorsFolder(_context);
        Swatch stored = DataManager.getSwatches(_context, capturedColors).items.get(0);
        assertEquals("Hall rug", stored.name);
        assertTrue(stored.isFavorite());
        assertEquals(40f, stored.lab.l, 1e-4);

        assertTrue(_db.deleteSwatch(captured.id));
        assertTrue(DataManager.getSwatches(_context, capturedColors).items.isEmpty());
        // A second delete of the same id returns false, so the result tells whether a row was
        // actually removed.
        assertFalse(_db.deleteSwatch(captured.id));
    }

    @Test
    public void collectionKeepsPaintCodesIsRenamedAndTakesItsSwatchesWhenDeleted() throws Exception {
        Folder folder = _db.insertCollection(" Kitchen ");
        Folder palette = _db.insertPalette("Spring");
        Folder interior = DataManager.getOfficialFolder(_context, "Ashgrove Paints - Interior");
        Swatch paint = DataManager.getSwatches(_context, interior).items.get(0);
        // The same paint goes into both folders, so each folder holds its own copy and deleting
        // one folder must leave the other's copy.
        _db.insertSwatch(paint, folder.id);
        _db.insertSwatch(paint, palette.id);

        Swatch saved = DataManager.getSwatches(_context, DataManager.getUserFolder(_context, folder.id)).items.get(0);
        assertEquals(paint.name, saved.name);
        // Both the paint's name and its code carry over into the user folder's copy.
        assertEquals(paint.code, saved.code);
        // the same collection looked up again is one entry of a set
        assertEquals(1, new HashSet<>(Arrays.asList(folder, DataManager.getUserFolder(_context, folder.id))).size());

        // A name of only spaces is not kept as empty; the listing at 70 shows the localized
        // default folder name instead.
        _db.updateFolderName(folder, "  ");
        List<Folder> collections = DataManager.getFolders(_context, DataManager.Type.UserCollections);
        assertEquals(1, collections.size());
        assertEquals(_context.getString(com.belrovan.cube.R.string.default_folder_name), collections.get(0).name);
        // Renaming the collection leaves the palette untouched, and palettes are listed under
        // their own type.
        assertEquals("Spring", DataManager.getFolders(_context, DataManager.Type.UserPalettes).get(0).name);

        assertTrue(_db.deleteFolder(folder.id));
        assertTrue(DataManager.getFolders(_context, DataManager.Type.UserCollections).isEmpty());
        // Only the palette's copy of the paint is left, so the collection's swatch went with the
        // collection.
        assertEquals(1, _db.getSwatches().items.size());
        // The default folder is refused: deleteFolder returns false for it.
        assertFalse(_db.deleteFolder(UserDataManager.FOLDER_DEFAULT_ID));
    }
}
