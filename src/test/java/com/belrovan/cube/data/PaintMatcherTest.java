/*
 * Checks PaintMatcher and the collection loading it relies on. It covers nearest paints for a
 * scanned colour, caching through MatchesTask, the distance cap of match(), collections hidden by
 * subscription or by country, colour harmonies and collections read from external files. Each test
 * starts from FreshState.reset(). Tests that change settings or the locale reset again so the
 * singletons reload, and tearDown restores the default Locale.
 */
package com.belrovan.cube.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import com.belrovan.cube.host.PaidUsers;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.color.MatchedColorWheel;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Match;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.paletteApi.StandInApi;
import com.belrovan.cube.task.MatchesTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PaintMatcherTest {
    private static final String INTERIOR = "Ashgrove Paints - Interior";
    private static final String GUIDE = "Chromaref - Formula Guide Coated";
    /**
     * Holds the JVM default locale at construction; it is put back after each test because
     * Locale.setDefault is process-wide.
     */
    private final Locale _locale = Locale.getDefault();
    private Context _context;

    @Before
    public void setUp() throws Exception {
        _context = FreshState.reset();
    }

    @After
    public void tearDown() {
        Locale.setDefault(_locale);
    }

    @Test
    public void scannedColourGetsNearestPaintsOfTheDefaultCollection() throws Exception {
        List<Folder> folders = SettingsManager.getMatchCollections(_context);
        assertEquals(INTERIOR, folders.get(0).fullName());
        Swatch poppy = paint(INTERIOR, "Poppy Field");
        // The scanned colour is Poppy Field moved by +2 in L and -1 in a, so its squared distance
        // to that paint is 4 + 1 = 5, the value checked below.
        UserSwatch scanned = UserDataManager.get(_context).insertSwatch(
                new UserSwatch(new LAB(poppy.lab.l + 2, poppy.lab.a - 1, poppy.lab.b)), UserDataManager.FOLDER_DEFAULT_ID);

        // The value 42 ends up as the stored swatch's cacheDate.
        MatchesTask task = new MatchesTask(_context, scanned, 42);
        final boolean[] done = {false};
        // done turns true only when the task finishes with ERROR_NONE.
        task.setOnTaskCompleteListener((result, error) -> done[0] = error == MatchesTask.ERROR_NONE);
        task.executeOnThreadPool();
        // The task runs on the CallbackTask pool and reports on the main looper, so the test waits
        // for the pool and then drains the looper before reading done.
        FreshState.awaitTasks();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);

        Swatch stored = UserDataManager.get(_context).getSwatches().items.get(0);
        assertEquals(42, stored.cacheDate());
        List<String> names = new ArrayList<>();
        for (Swatch match : stored.matches())
            names.add(match.name);
        // The cached matches are the three nearest paints, nearest first.
        assertEquals(Arrays.asList("Poppy Field", "Brick Kiln", "Terracotta Pot"), names);

        Match nearest = PaintMatcher.get(_context).match(scanned, folders);
        assertEquals("AG-2055", nearest.code);
        assertEquals(5, nearest.distanceSquared, 1e-3);
        // ΔE 10 is the limit for match(); matches() still lists the three nearest
        UserSwatch far = new UserSwatch(new LAB(poppy.lab.l, poppy.lab.a + 10.5f, poppy.lab.b));
        assertNull(PaintMatcher.get(_context).match(far, folders));
        assertEquals(3, PaintMatcher.get(_context).matches(far, folders).size());
    }

    @Test
    public void pantoneCollectionIsLeftOutWithoutThePermission() throws Exception {
        Folder guide = DataManager.getOfficialFolder(_context, GUIDE);
        assertTrue(guide.isPantone());
        UserSwatch scanned = new UserSwatch(paint(GUIDE, "Signal Red").lab);
        List<Folder> both = Arrays.asList(DataManager.getOfficialFolder(_context, INTERIOR), guide);

        // Without a subscription, even a paint taken from the guide gets no match there, and every
        // match over both collections comes from the interior one.
        assertNull(PaintMatcher.get(_context).match(scanned, guide));
        for (Match match : PaintMatcher.get(_context).matches(scanned, both))
            assertEquals(INTERIOR, match.fullCollectionName());

        // a paid subscription, granted by test code on the stand-in server, unlocks it
        StandInApi standIn = new StandInApi();
        try {
            // Signing in, granting a paid subscription on the test server and then refreshing the
            // cached data makes the guide matchable, so its own paint becomes the top match.
            standIn.signedIn("painter@test.com", "password1");
            PaidUsers.grantSubscription(standIn.server, "painter@test.com", "com.pantonefhi.monthly");
            StandInApi.call(l -> standIn.api().updateCachedData(l));
            assertEquals("Signal Red", PaintMatcher.get(_context).matches(scanned, both).get(0).name);
        } finally {
            // Stops the test server whether or not the assertions pass.
            standIn.stop();
        }
    }

    @Test
    public void harmoniesMatchEachTurnedHueWithinTheThreshold() throws Exception {
        Swatch teal = paint(INTERIOR, "Teal Lagoon");
        MatchedColorWheel wheel = new MatchedColorWheel(_context, teal);

        // The match in entry 0 is the teal itself, and swatch1 of entry 1 is the colour turned to
        // the opposite hue.
        ComparePair[] complementary = wheel.getComplementary();
        assertEquals("Teal Lagoon", complementary[0].swatch2.name);
        float[] base = new float[3], turned = new float[3];
        Color.colorToHSV(teal.sRgb(), base);
        Color.colorToHSV(complementary[1].swatch1.sRgb(), turned);
        // Adding 360 before the modulo keeps the hue difference in 0..360. For example, base 190
        // and turned 10 give (10 - 190 + 360) % 360 = 180, with 3 degrees allowed either way.
        assertEquals(180, (turned[0] - base[0] + 360) % 360, 3);
        for (ComparePair pair : wheel.getTetradic())
            assertTrue(pair.swatch2 == null || pair.distance() <= PaintMatcher.ONE_STAR_THRESHOLD);
    }

    @Test
    public void countryRestrictedCollectionIsHiddenThereUnlessRestrictionsAreOff() throws Exception {
        assertTrue(officialNames().contains("Northmoor Heritage"));

        // Switching to the German locale and resetting the singletons reloads the collections for
        // that country. The restricted collection drops out while the interior one stays.
        Locale.setDefault(Locale.GERMANY);
        FreshState.reset();
        assertFalse(officialNames().contains("Northmoor Heritage"));
        assertTrue(officialNames().contains(INTERIOR));

        // Turning restrictions off in settings and reloading brings the restricted collection
        // back, even under the German locale.
        SettingsManager.setMatchingRestrictionsDisabled(_context);
        FreshState.reset();
        assertTrue(officialNames().contains("Northmoor Heritage"));
    }

    @Test
    public void aCollectionInTheExternalFilesDirectoryIsLoaded() throws Exception {
        File dir = new File(_context.getExternalFilesDir(null), "color_db");
        // mkdirs must create the directory, which shows it did not exist before.
        assertTrue(dir.mkdirs());
        try (FileWriter out = new FileWriter(new File(dir, "harbour.json"))) {
            // This is a minimal collection file. The manufacturer value becomes the collection's
            // full name, and each paint's title and code become the swatch's name and code.
            out.write("{\"manufacturer\": \"Harbour Paints\", \"version\": 2, \"paints\": [{\"title\": \"Sea Glass\","
                    + " \"code\": \"HP 1\", \"lValue\": 80, \"aValue\": -12, \"bValue\": 4}]}");
        }
        assertTrue(officialNames().contains("Harbour Paints"));
        assertEquals("HP 1", paint("Harbour Paints", "Sea Glass").code);
    }

    private List<String> officialNames() throws Exception {
        // Lists the full names of every official collection visible under the current locale and
        // settings.
        List<String> names = new ArrayList<>();
        for (Folder folder : DataManager.getFolders(_context, DataManager.Type.OfficialCollections))
            names.add(folder.fullName());
        return names;
    }

    private Swatch paint(String folder, String name) throws Exception {
        // Searches one official collection by name; a missing paint fails the test with an
        // AssertionError carrying that name.
        for (Swatch swatch : DataManager.getSwatches(_context, DataManager.getOfficialFolder(_context, folder)).items)
            if (swatch.name.equals(name))
                return swatch;
        throw new AssertionError(name);
    }
}
