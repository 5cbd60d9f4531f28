/*
 * Keeps app state, apart from user settings, in a private SharedPreferences store named "state".
 * It holds a paint database timestamp, the serial and time of the last calibration, which color
 * data panels were open, and the preview page index. getCalibrationRequired reads the serial and
 * time that updateLastCalibration writes together. SettingsManager.saveMatchCollections bumps the
 * paint timestamp.
 */
package com.belrovan.cube.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public final class StateManager {

    private static final String PREFERENCES_NAME = "state";

    /**
     * Key names are scoped to the "state" store, so they cannot clash with keys in the settings
     * store.
     */
    private static final String KEY_PAINT_DB_LAST_MODIFIED = "paintDbLastModified";
    private static final String KEY_LAST_CALIBRATION_SERIAL = "lastCalibrationSerial";
    private static final String KEY_LAST_CALIBRATION_TIME = "lastCalibrationTime";

    private static final String KEY_COLOR_DATA_MATCHES_OPEN = "colorDataMatchesOpen";
    private static final String KEY_COLOR_DATA_PREVIEW_OPEN = "colorDataPreviewOpen";
    private static final String KEY_COLOR_DATA_PREVIEW_PAGE_INDEX = "colorDataPreviewPageIndex";
    private static final String KEY_COLOR_DATA_VALUES_OPEN = "colorDataValuesOpen";

    private StateManager() {
        throw new AssertionError();
    }

    /**
     * Returns 0 until updatePaintDbLastModified has run once, so any real stamp compares greater.
     */
    public static long getPaintDbLastModified(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return prefs.getLong(KEY_PAINT_DB_LAST_MODIFIED, 0);
    }

    /**
     * Stores wall-clock milliseconds rather than a counter, so two saves in the same millisecond
     * write the same value.
     */
    public static void updatePaintDbLastModified(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(KEY_PAINT_DB_LAST_MODIFIED, System.currentTimeMillis());

        editor.apply();
    }

    /**
     * The serial must be non-null, since equals is called on it. Calibration is required for a
     * serial that differs from the stored one, or when more than an hour has passed. For a device
     * calibrated at T, a check at T plus 61 minutes gives 3,660,000 > 3,600,000 and returns true;
     * exactly 60 minutes returns false because the test is strict.
     */
    public static boolean getCalibrationRequired(Context context, String cicadaSerial) {
        SharedPreferences prefs = getSharedPrefs(context);

        String lastCalibrationSerial = prefs.getString(KEY_LAST_CALIBRATION_SERIAL, null);
        // If this is a different Cicada...
        if (!cicadaSerial.equals(lastCalibrationSerial)) {
            return true;
        }

        // If the time were missing, the 0 default makes the interval span the whole epoch and
        // forces calibration.
        final long lastCalibrationTime = prefs.getLong(KEY_LAST_CALIBRATION_TIME, 0);
        final long interval = System.currentTimeMillis() - lastCalibrationTime;

        return interval > TimeUnit.HOURS.toMillis(1);
    }

    /**
     * Serial and time go through one editor and one apply(), so they are committed as a pair.
     */
    public static void updateLastCalibration(Context context, String cicadaSerial) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(KEY_LAST_CALIBRATION_SERIAL, cicadaSerial);
        editor.putLong(KEY_LAST_CALIBRATION_TIME, System.currentTimeMillis());

        editor.apply();
    }

    /**
     * Panel open flags default to false, so each panel reads as closed until its state is saved.
     */
    public static boolean getColorDataMatchesOpen(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return prefs.getBoolean(KEY_COLOR_DATA_MATCHES_OPEN, false);
    }

    public static void saveColorDataMatchesOpen(Context context, boolean open) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_COLOR_DATA_MATCHES_OPEN, open);

        editor.apply();
    }

    public static boolean getColorDataPreviewOpen(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return prefs.getBoolean(KEY_COLOR_DATA_PREVIEW_OPEN, false);
    }

    public static void saveColorDataPreviewOpen(Context context, boolean open) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_COLOR_DATA_PREVIEW_OPEN, open);

        editor.apply();
    }

    /**
     * Defaults to page 0; the save method stores the index with no range check.
     */
    public static int getColorDataPreviewPageIndex(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return prefs.getInt(KEY_COLOR_DATA_PREVIEW_PAGE_INDEX, 0);
    }

    public static void saveColorDataPreviewPageIndex(Context context, int pageIndex) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(KEY_COLOR_DATA_PREVIEW_PAGE_INDEX, pageIndex);

        editor.apply();
    }

    public static boolean getColorDataValuesOpen(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return prefs.getBoolean(KEY_COLOR_DATA_VALUES_OPEN, false);
    }

    public static void saveColorDataValuesOpen(Context context, boolean open) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_COLOR_DATA_VALUES_OPEN, open);

        editor.apply();
    }

    /**
     * Uses a store name that differs from SettingsManager's "settings", so the two classes keep
     * independent key sets.
     */
    private static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
