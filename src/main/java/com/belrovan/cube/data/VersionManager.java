/*
 * Runs one-time data migrations when the installed version code differs from the one saved in the
 * "version" preferences on the last run, then records the current code. A saved value of 0, the
 * default when nothing has been stored, counts as a first run: earlier data is imported through
 * DataMigrator or, failing that, three sample swatches go into the default folder. isFirstRun and
 * isNewVersion read the same saved value, so their answers change once migrateVersion has saved
 * the new code.
 */
package com.belrovan.cube.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.util.AppUtils;

public final class VersionManager {

    private static final String PREFERENCES_NAME = "version";
    private static final String LAST_RUN_VERSION_KEY = "lastRunVersion";

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private VersionManager() {
        throw new AssertionError();
    }

    public static void migrateVersion(Context context) {
        int lastVersion = getLastRunVersion(context);
        int newVersion = AppUtils.getVersionCode(context);

        Log.i("Cube-" + VersionManager.class.getSimpleName(), "Last version: " + lastVersion);
        // Any difference continues, including a lower version code; only a lastVersion of 0
        // triggers a migration step.
        if (newVersion == lastVersion) {
            return;
        } else {
            Log.i("Cube-" + VersionManager.class.getSimpleName(), "New version: " + newVersion);
        }

        // Perform migrations
        if (lastVersion == 0) {
            update0to1(context);
        }

        StateManager.updatePaintDbLastModified(context);
        // The version is saved last, so if a migration throws, the next launch runs it again.
        saveLastRunVersion(context, AppUtils.getVersionCode(context));
    }

    private static void update0to1(Context context) {
        Log.i("Cube-" + VersionManager.class.getSimpleName(), "First run migration");

        // Import swatches from the earlier data format
        if (!DataMigrator.migrate2to3(context)) {
            // Nothing imported, so add a few sample swatches to the default folder
            LAB[] labs = {
                new LAB(56, -27, -20),
                new LAB(55, 55, 16),
                new LAB(52, -39, 18)
            };
            for (LAB lab : labs) {
                try {
                    // A failed insert is logged and the remaining samples are still tried.
                    UserDataManager.get(context).insertSwatch(new UserSwatch(lab), UserDataManager.FOLDER_DEFAULT_ID);
                } catch (Exception e) {
                    Log.e("Cube-" + VersionManager.class.getSimpleName(), e.getMessage());
                }
            }
        }

        // Don't show first-run flow if first run was done earlier
        if (context.getSharedPreferences("belrovan_prefs", Context.MODE_PRIVATE).getString("first_run_done", null) != null) {
            SettingsManager.setWelcomeComplete(context);
        }
    }

    private static int getLastRunVersion(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return prefs.getInt(LAST_RUN_VERSION_KEY, 0);
    }

    private static void saveLastRunVersion(Context context, int versionCode) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LAST_RUN_VERSION_KEY, versionCode);
        // apply writes to disk in the background, but later reads of the same SharedPreferences in
        // this process see the new value at once.
        editor.apply(); // async save
    }

    public static boolean isFirstRun(Context context) {
        int lastVersion = getLastRunVersion(context);
        return lastVersion == 0;
    }

    public static boolean isNewVersion(Context context) {
        int lastVersion = getLastRunVersion(context);
        int newVersion = AppUtils.getVersionCode(context);
        // Strictly greater, so a downgrade returns false even though migrateVersion still runs its
        // final steps for it.
        return newVersion > lastVersion;
    }

    private static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
