/*
 * Checks VersionManager's first-start migration on a clean context. One test imports samples saved
 * in the legacy format into the user database; the other checks that three default swatches are
 * seeded only once when no legacy data exists. setUp clears the version preferences after
 * FreshState.reset(), so each test begins as a first run.
 */
package com.belrovan.cube.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.belrovan.cube.colour.ColourSample;
import com.belrovan.cube.data.swatch.Swatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    private Context _context;

    @Before
    public void setUp() throws Exception {
        _context = FreshState.reset();
        _context.getSharedPreferences("version", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void firstStartImportsTheLegacySamples() throws Exception {
        ArrayList<ColourSample> legacy = new ArrayList<>();
        legacy.add(sample("Front door", 35, 40, 20, 1300000000000L, true));
        legacy.add(sample("Shed", 60, -10, 15, 1400000000000L, false));
        // Legacy data is a Java-serialized ArrayList of ColourSample in the private file
        // samples.db.
        try (ObjectOutputStream out = new ObjectOutputStream(_context.openFileOutput("samples.db", Context.MODE_PRIVATE))) {
            out.writeObject(legacy);
        }
        // This flag in the old preferences shows up as a finished welcome once migrated.
        _context.getSharedPreferences("belrovan_prefs", Context.MODE_PRIVATE).edit().putString("first_run_done", "1").commit();

        ((Application) RuntimeEnvironment.getApplication()).onCreate();
        FreshState.awaitTasks();

        List<Swatch> swatches = UserDataManager.get(_context).getSwatches().items;
        // Both samples arrive, and Shed, the later-dated and second-listed one, comes first. Name,
        // favourite flag and Lab values carry over.
        assertEquals(2, swatches.size());
        assertEquals("Shed", swatches.get(0).name);
        assertFalse(swatches.get(0).isFavorite());
        assertEquals("Front door", swatches.get(1).name);
        assertTrue(swatches.get(1).isFavorite());
        assertEquals(40f, swatches.get(1).lab.a, 1e-4);
        assertTrue(SettingsManager.getWelcomeComplete(_context));
        assertFalse(VersionManager.isFirstRun(_context));
    }

    @Test
    public void firstStartWithoutLegacyDataAddsThreeSamplesOnce() throws Exception {
        // Calling the migration twice must not seed twice, so there are three swatches, not six.
        // Without the legacy flag the welcome stays unfinished.
        VersionManager.migrateVersion(_context);
        VersionManager.migrateVersion(_context);
        assertEquals(3, UserDataManager.get(_context).getSwatches().items.size());
        assertFalse(SettingsManager.getWelcomeComplete(_context));
    }

    private static ColourSample sample(String name, double l, double a, double b, long time, boolean favourite) {
        // Builds a legacy sample from double Lab values and a timestamp in milliseconds since the
        // epoch.
        ColourSample sample = new ColourSample();
        sample.name = name;
        sample.L = l;
        sample.a = a;
        sample.b = b;
        sample.dts = new Date(time);
        sample.favourite = favourite;
        return sample;
    }
}
