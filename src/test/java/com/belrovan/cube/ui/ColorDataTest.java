package com.belrovan.cube.ui;

import static com.belrovan.cube.ui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belrovan.cube.R;
import com.belrovan.cube.color.AdobeRGBColorProfile;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.color.RGB;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The colour data screen and the colour values screen. */
@RunWith(RobolectricTestRunner.class)
public class ColorDataTest {
    private final Context _app = RuntimeEnvironment.getApplication();
    private CubeDevice _cube;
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
        RecyclerView grid = _list.findViewById(R.id.list);
        assertEquals("Brick", text(item(grid, 0), R.id.lblName));
        UserSwatch saved = (UserSwatch) captured().get(0);
        assertEquals("Brick", saved.name);
        assertTrue(saved.isFavorite());

        clickItem(grid, 1, R.id.colorView);
        data = next(_list, ColorDataActivity.class);
        click(data, R.id.btnDelete);
        click(dialog().findViewById(R.id.btnDelete));
        assertEquals(ColorDataActivity.RESULT_DELETE, shadowOf(data).getResultCode());
        back(data, _list);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(1, captured().size());
    }

    @Test
    public void saveToACollectionAndShare() throws Exception {
        Folder kitchen = UserDataManager.get(_app).insertCollection("Kitchen");
        ColorDataActivity data = open();
        data.onAddClick(null);
        FolderSelectActivity folders = next(data, FolderSelectActivity.class);
        clickItem((RecyclerView) folders.findViewById(R.id.lstMain), 1, 0);
        back(folders, data);
        List<Swatch> inKitchen = DataManager.getSwatches(_app, kitchen).items;
        assertEquals(1, inKitchen.size());
        assertEquals(52.5f, inKitchen.get(0).lab.l, 1e-4);

        data.onShareClick(null);
        Intent chooser = shadowOf(data).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("LAB: 52.5"));
    }

    /** Matches come from the chosen collections; choosing others in the dialog reloads them. */
    @Test
    public void aScannedColourIsMatchedInTheChosenCollections() throws Exception {
        MainActivity main = start(MainActivity.class);
        run(2000);
        _cube.pointAt(new LAB(45f, 20f, 15f));
        click(main, R.id.btnPico);
        run(500);
        ColorDataActivity data = next(main, ColorDataActivity.class);
        run(500);
        assertEquals(new HashSet<>(List.of("Ashgrove Paints")), matchCollections(data));

        View page = data.findViewById(R.id.lblMatchPage);
        ViewGroup bar = (ViewGroup) page.getParent();
        click(bar.getChildAt(bar.indexOfChild(page) + 1));
        RecyclerView rows = dialog().findViewById(R.id.list);
        List<String> names = texts(rows, R.id.lbl);
        clickItem(rows, names.indexOf("Ashgrove Paints - Interior"), 0);
        clickItem(rows, names.indexOf("Northmoor Heritage"), 0);
        dialog().dismiss();
        run(500);
        assertEquals(new HashSet<>(List.of("Northmoor Heritage")), matchCollections(data));
    }

    /** Harmony cards are filled and compare side by side; a scene opens with the colour. */
    @Test
    public void harmoniesAndScenesOpenTheirScreens() throws Exception {
        ColorDataActivity data = open();
        UserSwatch swatch = (UserSwatch) data.getIntent().getSerializableExtra("extraSwatch");
        CardView analogous = data.findViewById(R.id.analogous1);
        click(analogous);
        Intent sideBySide = shadowOf(data).getNextStartedActivity();
        assertEquals(SideBySideActivity.class.getName(), sideBySide.getComponent().getClassName());
        assertEquals(swatch.id, ((UserSwatch) sideBySide.getSerializableExtra("extraRefSwatch")).id);
        Swatch harmony = (Swatch) sideBySide.getSerializableExtra("extraComSwatch");
        assertEquals(harmony.sRgb(), analogous.getCardBackgroundColor().getDefaultColor());

        ViewPager scenes = data.findViewById(R.id.visualisePager);
        run(500);
        click(scenes.getChildAt(0).findViewById(R.id.card));
        VisualiseActivity scene = next(data, VisualiseActivity.class);
        assertEquals(R.drawable.scene_1_room, scene.getIntent().getIntExtra("extraImgId", 0));
        assertEquals(swatch.sRgb(), scene.getIntent().getIntExtra("extraColor", 0));
    }

    /** RGB follows the RGB profile, CMYK the CMYK profile; a tapped value is copied. */
    @Test
    public void colourValuesFollowTheProfilesAndAreCopied() throws Exception {
        ColorDataActivity data = open();
        click(data, R.id.layColor);
        ColorActivity values = next(data, ColorActivity.class);
        LAB lab = new LAB(52.5f, -12.2f, 30f);
        assertEquals(new SRGBColorProfile().convertToRgb(lab).toFormatString(), rgb(values));
        assertEquals("52.5 -12.2 30.0 21", text(values, R.id.lblLab1) + " " + text(values, R.id.lblLab2)
                + " " + text(values, R.id.lblLab3) + " " + text(values, R.id.lblLrv));
        String hex = text(values, R.id.lblHex);
        assertEquals(new SRGBColorProfile().convertToRgb(lab).toHexString(), hex);
        String fogra = cmyk(values);
        click((View) values.findViewById(R.id.lblHex).getParent());
        assertEquals(hex, clipboard());
        click(values, R.id.lblCmyk2);
        assertEquals(text(values, R.id.lblCmyk2), clipboard());

        SettingsManager.saveRGBColorProfileId(_app, 1);
        SettingsManager.saveCMYKColorProfileId(_app, 1);
        click(data, R.id.layColor);
        values = next(data, ColorActivity.class);
        RGB adobe = new AdobeRGBColorProfile().convertToRgb(lab);
        assertEquals(adobe.toFormatString(), rgb(values));
        assertNotEquals(new SRGBColorProfile().convertToRgb(lab).toFormatString(), adobe.toFormatString());
        assertNotEquals(fogra, cmyk(values));
        assertTrue(cmyk(values).matches("\\d+% \\d+% \\d+% \\d+%"));
        click((View) values.findViewById(R.id.lblRgb1).getParent());
        assertEquals(adobe.toFormatString(), clipboard());
    }

    private static String rgb(ColorActivity values) {
        return text(values, R.id.lblRgb1) + ", " + text(values, R.id.lblRgb2) + ", " + text(values, R.id.lblRgb3);
    }

    private static String cmyk(ColorActivity values) {
        return text(values, R.id.lblCmyk1) + " " + text(values, R.id.lblCmyk2) + " "
                + text(values, R.id.lblCmyk3) + " " + text(values, R.id.lblCmyk4);
    }

    /** The collections of the matches on the match pager's pages. */
    private static HashSet<String> matchCollections(ColorDataActivity data) {
        ViewPager pager = data.findViewById(R.id.matchPager);
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++)
            names.add(text(pager.getChildAt(i), R.id.lblCollection));
        assertFalse(names.isEmpty());
        return names;
    }

    /** Two captured colours on the captured colours screen; opens the newer. */
    private ColorDataActivity open() throws Exception {
        UserDataManager db = UserDataManager.get(_app);
        db.insertSwatch(new UserSwatch(new LAB(40f, 30f, 20f), 1000), 0);
        db.insertSwatch(new UserSwatch(new LAB(52.5f, -12.2f, 30f), 2000), 0);
        _list = start(CapturedColorsActivity.class);
        clickItem((RecyclerView) _list.findViewById(R.id.list), 0, R.id.colorView);
        ColorDataActivity data = next(_list, ColorDataActivity.class);
        run(500);
        return data;
    }

    private List<Swatch> captured() throws Exception {
        return DataManager.getSwatches(_app, DataManager.getCapturedColorsFolder(_app)).items;
    }
}
