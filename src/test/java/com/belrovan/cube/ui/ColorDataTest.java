/*
 * UI tests of the colour data screen and the colour values screen. Most start through open(),
 * which stores two captured colours and opens the newer from the captured colours grid. The tests
 * cover rename, favourite and delete result codes back to the grid, a paint's collection category,
 * saving to a collection and sharing, collection-scoped matches, harmony and scene screens, and
 * RGB and CMYK values following the chosen profiles. The helpers join label texts and gather the
 * collection names on the match pages.
 */
package com.belrovan.cube.ui;

import static com.belrovan.cube.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belrovan.cube.R;
import com.belrovan.cube.color.AdobeRGBColorProfile;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.color.SRGBColorProfile;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.host.CubeDevice;
import com.belrovan.cube.ui.activity.MainActivity;
import com.belrovan.cube.ui.activity.capturedcolors.CapturedColorsActivity;
import com.belrovan.cube.ui.activity.collections.FolderSelectActivity;
import com.belrovan.cube.ui.activity.colordata.ColorActivity;
import com.belrovan.cube.ui.activity.colordata.ColorDataActivity;
import com.belrovan.cube.ui.activity.colordata.VisualiseActivity;
import com.belrovan.cube.ui.activity.comparecolors.SideBySideActivity;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The colour data screen and the colour values screen. */
@RunWith(RobolectricTestRunner.class)
public class ColorDataTest {
    /**
     * This field shares its type's name; Java still reads new LAB(...) as the type. Its values
     * format as "52.5, -12.2, 30.0", which several assertions expect.
     */
    private static final LAB LAB = new LAB(52.5f, -12.2f, 30f);
    private CubeDevice _cube;
    /**
     * Set by open(), and used as the screen that the colour data screen's results go back to.
     */
    private CapturedColorsActivity _list;

    @Before
    public void setUp() throws Exception {
        _cube = freshAppWithCube();
    }

    /** Rename and favourite come back to the grid as result 10 on back, delete as result 11. */
    @Test
    public void renameFavouriteAndDeleteGoBackToTheList() throws Exception {
        ColorDataActivity data = open();
        ((TextView) data.findViewById(R.id.txtName)).setText("Brick");
        click(data, R.id.btnBookmark);
        data.onBackPressed();
        assertEquals(ColorDataActivity.RESULT_UPDATE, shadowOf(data).getResultCode());
        back(data, _list);
        // Back delivers RESULT_UPDATE, and the grid's top row and the stored colour both show the
        // new name and the favourite.
        assertEquals("Brick", text(item((RecyclerView) _list.findViewById(R.id.list), 0), R.id.lblName));
        assertEquals("Brick", captured().get(0).name);
        assertTrue(captured().get(0).isFavorite());

        // Position 1 is the older seeded colour. Deleting it leaves one in both the grid and
        // storage.
        clickItem(_list, R.id.list, 1, R.id.colorView);
        data = next(_list, ColorDataActivity.class);
        click(data, R.id.btnDelete);
        click(dialog().findViewById(R.id.btnDelete));
        assertEquals(ColorDataActivity.RESULT_DELETE, shadowOf(data).getResultCode());
        back(data, _list);
        assertEquals(1, count(_list, R.id.list));
        assertEquals(1, captured().size());
    }

    @Test
    public void aPaintShowsItsCollectionCategory() throws Exception {
        Folder interior = DataManager.getOfficialFolder(app(), "Ashgrove Paints - Interior");
        Swatch paint = DataManager.getSwatches(app(), interior).items.get(0);
        // Passing the paint itself as "extraSwatch" opens the screen for it without going through
        // a list.
        ColorDataActivity data = start(ColorDataActivity.class, new Intent(app(), ColorDataActivity.class).putExtra("extraSwatch", paint));
        assertEquals(View.VISIBLE, data.findViewById(R.id.lblCollectionCategory).getVisibility());
        assertEquals("Interior", text(data, R.id.lblCollectionCategory));
    }

    /** The menu's add and share buttons (no ids: their XML onClick targets are called). */
    @Test
    public void saveToACollectionAndShare() throws Exception {
        // The collection is made before the screen opens, so it appears as row 1 of the folder
        // list, after row 0's add row.
        Folder kitchen = UserDataManager.get(app()).insertCollection("Kitchen");
        ColorDataActivity data = open();
        // Passing null as the view is enough, since only the handler's own action is tested.
        data.onAddClick(null);
        FolderSelectActivity folders = next(data, FolderSelectActivity.class);
        clickItem(folders, R.id.lstMain, 1, 0);
        back(folders, data);
        Swatch added = DataManager.getSwatches(app(), kitchen).items.get(0);
        // Comparing the formatted strings avoids exact float equality between stored and expected
        // LAB values.
        assertEquals(LAB.toFormatString(), added.lab.toFormatString());

        data.onShareClick(null);
        // Share starts a chooser whose wrapped send intent includes the LAB line with one decimal
        // per value.
        Intent send = shadowOf(data).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("LAB: 52.5, -12.2, 30.0"));
    }

    /** Matches come from the chosen collections; choosing others in the dialog reloads them. */
    @Test
    public void aScannedColourIsMatchedInTheChosenCollections() throws Exception {
        MainActivity main = start(MainActivity.class);
        run(2000);
        scan(main, _cube, new LAB(45f, 20f, 15f));
        ColorDataActivity data = next(main, ColorDataActivity.class);
        // Half a second of looper time lets the matches for the scanned colour load. By default
        // they come from one official collection.
        run(500);
        assertEquals(Set.of("Ashgrove Paints"), matchCollections(data));

        View page = data.findViewById(R.id.lblMatchPage);
        ViewGroup bar = (ViewGroup) page.getParent();
        // The button that opens the collection chooser has no id used here. It is found as the
        // view right after lblMatchPage in the same bar.
        click(bar.getChildAt(bar.indexOfChild(page) + 1));
        RecyclerView rows = dialog().findViewById(R.id.list);
        // Rows are found by label because their order is not fixed here. The taps turn one
        // collection off and another on, which leaves only the second collection in the matches
        // after the reload.
        click(item(rows, texts(rows, R.id.lbl).indexOf("Ashgrove Paints - Interior")));
        click(item(rows, texts(rows, R.id.lbl).indexOf("Northmoor Heritage")));
        dialog().dismiss();
        run(500);
        assertEquals(Set.of("Northmoor Heritage"), matchCollections(data));
    }

    /** Harmony cards are filled and compare side by side; a scene opens with the colour. */
    @Test
    public void harmoniesAndScenesOpenTheirScreens() throws Exception {
        ColorDataActivity data = open();
        UserSwatch swatch = (UserSwatch) data.getIntent().getSerializableExtra("extraSwatch");
        CardView analogous = data.findViewById(R.id.analogous1);
        // The first analogous card opens SideBySideActivity. The reference extra is the opened
        // swatch, and the compared swatch's sRGB equals the card's background colour.
        click(analogous);
        Intent sideBySide = shadowOf(data).getNextStartedActivity();
        assertEquals(SideBySideActivity.class.getName(), sideBySide.getComponent().getClassName());
        assertEquals(swatch.id, ((UserSwatch) sideBySide.getSerializableExtra("extraRefSwatch")).id);
        assertEquals(((Swatch) sideBySide.getSerializableExtra("extraComSwatch")).sRgb(),
                analogous.getCardBackgroundColor().getDefaultColor());

        // The first scene page opens VisualiseActivity with that scene's drawable id and the
        // swatch's sRGB colour.
        click(((ViewPager) data.findViewById(R.id.visualisePager)).getChildAt(0).findViewById(R.id.card));
        Intent scene = next(data, VisualiseActivity.class).getIntent();
        assertEquals(R.drawable.scene_1_room, scene.getIntExtra("extraImgId", 0));
        assertEquals(swatch.sRgb(), scene.getIntExtra("extraColor", 0));
    }

    /** RGB follows the RGB profile, CMYK the CMYK profile; a tapped value is copied. */
    @Test
    public void colourValuesFollowTheProfilesAndAreCopied() throws Exception {
        ColorDataActivity data = open();
        click(data, R.id.layColor);
        ColorActivity values = next(data, ColorActivity.class);
        // Expected values are computed with the profile classes themselves, so the test follows
        // their conversions rather than fixed numbers.
        assertEquals(new SRGBColorProfile().convertToRgb(LAB).toFormatString(), values(values, R.id.lblRgb1, R.id.lblRgb2, R.id.lblRgb3));
        // The LAB row reads the three LAB labels and then lblLrv, joined the same way.
        assertEquals("52.5, -12.2, 30.0, 21", values(values, R.id.lblLab1, R.id.lblLab2, R.id.lblLab3, R.id.lblLrv));
        assertEquals(new SRGBColorProfile().convertToRgb(LAB).toHexString(), text(values, R.id.lblHex));
        String fogra = values(values, R.id.lblCmyk1, R.id.lblCmyk2, R.id.lblCmyk3, R.id.lblCmyk4);
        // Tapping the hex row's parent copies the hex text. Tapping a single CMYK label copies
        // just that label's value.
        click((View) values.findViewById(R.id.lblHex).getParent());
        assertEquals(text(values, R.id.lblHex), clipboard());
        click(values, R.id.lblCmyk2);
        assertEquals(text(values, R.id.lblCmyk2), clipboard());

        // Profile id 1 switches the RGB values to AdobeRGBColorProfile's output. For CMYK the test
        // only checks four whole percentages that differ from the previous profile.
        SettingsManager.saveRGBColorProfileId(app(), 1);
        SettingsManager.saveCMYKColorProfileId(app(), 1);
        click(data, R.id.layColor);
        values = next(data, ColorActivity.class);
        String adobe = new AdobeRGBColorProfile().convertToRgb(LAB).toFormatString();
        assertNotEquals(new SRGBColorProfile().convertToRgb(LAB).toFormatString(), adobe);
        assertEquals(adobe, values(values, R.id.lblRgb1, R.id.lblRgb2, R.id.lblRgb3));
        String swop = values(values, R.id.lblCmyk1, R.id.lblCmyk2, R.id.lblCmyk3, R.id.lblCmyk4);
        assertTrue(swop, swop.matches("\\d+%, \\d+%, \\d+%, \\d+%") && !swop.equals(fogra));
        // Tapping the RGB row copies all three values, joined as displayed.
        click((View) values.findViewById(R.id.lblRgb1).getParent());
        assertEquals(adobe, clipboard());
    }

    /**
     * Joins the labels' texts in id order with ", ". For example, texts "12", "34" and "56" give
     * "12, 34, 56".
     */
    private static String values(ColorActivity screen, int... ids) {
        StringBuilder values = new StringBuilder();
        for (int id : ids)
            values.append(values.length() > 0 ? ", " : "").append(text(screen, id));
        return values.toString();
    }

    /** The collections of the matches on the match pager's pages. */
    private static Set<String> matchCollections(ColorDataActivity data) {
        ViewPager pager = data.findViewById(R.id.matchPager);
        // A TreeSet drops repeats when several pages come from one collection, so the result
        // compares as a plain set of names.
        Set<String> names = new TreeSet<>();
        // Only pages the pager currently has as child views are read.
        for (int i = 0; i < pager.getChildCount(); i++)
            names.add(text(pager.getChildAt(i), R.id.lblCollection));
        return names;
    }

    /** Two captured colours on the captured colours screen; opens the newer. */
    private ColorDataActivity open() throws Exception {
        // The second argument is 1000 for the other colour and 2000 for LAB. LAB's colour is
        // therefore newer, sits at grid position 0, and is the one opened.
        UserDataManager.get(app()).insertSwatch(new UserSwatch(new LAB(40f, 30f, 20f), 1000), 0);
        UserDataManager.get(app()).insertSwatch(new UserSwatch(LAB, 2000), 0);
        _list = start(CapturedColorsActivity.class);
        clickItem(_list, R.id.list, 0, R.id.colorView);
        ColorDataActivity data = next(_list, ColorDataActivity.class);
        // Half a second of looper time lets the colour data screen finish loading before the tests
        // read it.
        run(500);
        return data;
    }
}
