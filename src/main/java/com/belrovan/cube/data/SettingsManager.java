/*
 * Reads and writes the app's user settings in a private SharedPreferences store named "settings",
 * through static methods that each open the store, read one key with a default, or write through
 * an editor committed with apply(). Most values are flags, ints and floats; the collection and
 * compared-color lists are kept as JSON strings. The recent lists are read, reordered, trimmed and
 * written back whole. Color profile ids are stored as raw ints and clamped when read, so they
 * always index the name arrays. Saving match collections also stamps the paint database time kept
 * by StateManager.
 */
package com.belrovan.cube.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.belrovan.cube.color.AdobeRGBColorProfile;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.color.RGBColorProfile;
import com.belrovan.cube.color.SRGBColorProfile;
import com.belrovan.cube.data.swatch.Folder;

import java.util.ArrayList;
import java.util.List;

public final class SettingsManager {

    private static final String PREFERENCES_NAME = "settings";

    private static final String KEY_WELCOME_COMPLETE = "welcomeComplete";
    private static final String KEY_LATEST_NEWS_VIEWED_COMPLETE = "latestNewsViewed";
    private static final String KEY_HAS_UNREAD_DRAWER_ITEM = "hasUnreadDrawerItem";
    private static final String KEY_MATCHING_RESTRICTIONS_DISABLED = "matchingRestrictionsDisabled";
    private static final String KEY_MATCH_COLLECTIONS = "matchCollections";

    private static final String KEY_ALWAYS_ON = "alwaysOn";
    private static final String KEY_RGB_COLOR_PROFILE = "rgbColorProfile";
    private static final String KEY_CMYK_COLOR_PROFILE = "cmykColorProfile";

    private static final String KEY_L_ADJUSTMENT = "lAdjustment";
    private static final String KEY_A_ADJUSTMENT = "aAdjustment";
    private static final String KEY_B_ADJUSTMENT = "bAdjustment";

    private static final String KEY_RECENT_VIEWED_COLLECTIONS = "recentViewedCollections";
    private static final String KEY_LAST_USED_COMPARE_COLOR = "lastUsedCompareColor";
    private static final String KEY_RECENT_COMPARED_COLORS_LIST = "recentComparedColorsList";

    /**
     * Caps for the two most-recent lists; when an add pushes a list past its cap, the last entry
     * is dropped.
     */
    public static final int MAX_RECENT_VIEWED_COLLECTION_COUNT = 3;
    public static final int MAX_RECENT_COMPARED_COLORS_COUNT = 10;

    /**
     * Throws so the class cannot be instantiated even through reflection; every member is static.
     */
    private SettingsManager() {
        throw new AssertionError();
    }

    public static boolean getWelcomeComplete(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return prefs.getBoolean(KEY_WELCOME_COMPLETE, false);
    }

    /**
     * One-way flag: no method here writes false, so once set the welcome step keeps reading as
     * complete.
     */
    public static void setWelcomeComplete(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_WELCOME_COMPLETE, true);

        editor.apply();
    }

    /**
     * Inverted read that returns true while the key is absent and false once
     * setLatestNewsViewedComplete has stored true.
     */
    public static boolean getShouldShowLatestNews(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return !prefs.getBoolean(KEY_LATEST_NEWS_VIEWED_COMPLETE, false);
    }

    public static void setLatestNewsViewedComplete(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_LATEST_NEWS_VIEWED_COMPLETE, true);

        editor.apply();
    }

    public static boolean getHasUnreadDrawerItem(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return !prefs.getBoolean(KEY_HAS_UNREAD_DRAWER_ITEM, false);
    }

    public static void setHasUnreadDrawerItem(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_HAS_UNREAD_DRAWER_ITEM, true);

        editor.apply();
    }

    /**
     * Defaults to false, so restrictions apply until setMatchingRestrictionsDisabled is called;
     * like the flags above, it can only be turned on here.
     */
    public static boolean getMatchRestrictionsDisabled(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return prefs.getBoolean(KEY_MATCHING_RESTRICTIONS_DISABLED, false);
    }

    public static void setMatchingRestrictionsDisabled(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_MATCHING_RESTRICTIONS_DISABLED, true);

        editor.apply();
    }

    /**
     * Constant true; it reads no stored setting and needs no context.
     */
    public static boolean getSupportsMatching() {
        return true;
    }

    /**
     * Stored collections are read with an empty-string default. If they parse, they are returned
     * as is. Otherwise the result is a one-element default list, or an empty list if no folder is
     * found. Null is returned only when an exception is thrown, for example from get(0) on an
     * empty official folder list; the exception is logged and swallowed.
     */
    public static List<Folder> getMatchCollections(Context context) {
        try {
            List<Folder> collections = Folder.fromJsonArr(context, getSharedPrefs(context).getString(KEY_MATCH_COLLECTIONS, ""));

            if (collections != null) {
                return collections;
            }

            // Default to Behr or British Standards. If neither of those are available, just choose
            // the first one.
            Folder folder = DataManager.getOfficialFolder(context, "Behr");
            if (folder == null) {
                folder = DataManager.getOfficialFolder(context, "British Standards");
            }
            if (folder == null) {
                folder = DataManager.getFolders(context, DataManager.Type.OfficialCollections).get(0);
            }

            List<Folder> defaults = new ArrayList<>();
            // Guards against get(0) returning a null element, in which case an empty list is
            // returned rather than a list holding null.
            if (folder != null) {
                defaults.add(folder);
            }

            return defaults;
        } catch (Exception e) {
            Log.e("Cube-" + SettingsManager.class.getSimpleName(), e.getMessage());
        }

        return null;
    }

    public static void saveMatchCollections(Context context, List<Folder> collections) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(KEY_MATCH_COLLECTIONS, Folder.toJson(collections));

        editor.apply();

        // Also stamps StateManager's paint database time with the current clock, so
        // getPaintDbLastModified reflects this save.
        StateManager.updatePaintDbLastModified(context);
    }

    /**
     * Defaults to true when the key has never been written, unlike the other flags above, which
     * default to false.
     */
    public static boolean getAlwaysOn(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return prefs.getBoolean(KEY_ALWAYS_ON, true);
    }

    public static void saveAlwaysOn(Context context, boolean alwaysOn) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_ALWAYS_ON, alwaysOn);

        editor.apply();
    }

    /**
     * Display names in id order, with 0 for sRGB and 1 for Adobe RGB, matching the switch in
     * getRGBColorProfile. A new array is built on each call, and its length sets the clamp bound
     * in getRGBColorProfileId.
     */
    public static String[] rgbColorProfileNames() {
        return new String[] {
                "sRGB",
                "Adobe RGB"
        };
    }

    public static String getRGBColorProfileName(Context context) {
        int id = getRGBColorProfileId(context);
        return rgbColorProfileNames()[id];
    }

    /**
     * The id is already clamped to 0..1 before the switch; the sRGB return after it covers any id
     * the switch does not list.
     */
    public static RGBColorProfile getRGBColorProfile(Context context) {
        int id = getRGBColorProfileId(context);
        switch (id) {
            case 0: return new SRGBColorProfile();
            case 1: return new AdobeRGBColorProfile();
        }

        return new SRGBColorProfile();
    }

    /**
     * Clamps the stored int into 0..names.length-1, because the save method stores whatever it is
     * given. A stored 5 becomes min(max(5, 0), 1) = 1, and -3 becomes 0, so the name lookup in
     * getRGBColorProfileName stays within the array.
     */
    private static int getRGBColorProfileId(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        int profile = prefs.getInt(KEY_RGB_COLOR_PROFILE, 0);

        String[] names = rgbColorProfileNames();
        return Math.min(Math.max(profile, 0), names.length - 1);
    }

    /**
     * Stores the id unchecked; out-of-range values are only corrected when read back.
     */
    public static void saveRGBColorProfileId(Context context, int colorProfile) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(KEY_RGB_COLOR_PROFILE, colorProfile);

        editor.apply();
    }

    public static String[] cmykColorProfileNames() {
        return new String[] {
                "Coated FOGRA39",
                "U.S. Web Coated (SWOP) v2"
        };
    }

    public static String getCMYKColorProfileName(Context context) {
        int id = getCMYKColorProfileId(context);
        return cmykColorProfileNames()[id];
    }

    /**
     * Maps the clamped id to a short profile code: 1 gives "USswopv2", and 0, the only other value
     * the clamp allows, gives "fogra39".
     */
    public static String getCMYKColorProfileCode(Context context) {
        int id = getCMYKColorProfileId(context);

        switch (id) {
            case 1:
                return "USswopv2";
            default:
                return "fogra39";
        }
    }

    /**
     * Same clamp as getRGBColorProfileId, bounded by the two CMYK names.
     */
    private static int getCMYKColorProfileId(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        int profile = prefs.getInt(KEY_CMYK_COLOR_PROFILE, 0);

        String[] names = cmykColorProfileNames();
        return Math.min(Math.max(profile, 0), names.length - 1);
    }

    public static void saveCMYKColorProfileId(Context context, int colorProfile) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(KEY_CMYK_COLOR_PROFILE, colorProfile);

        editor.apply();
    }

    /**
     * Each Lab offset defaults to 0 when it has never been saved.
     */
    public static float getLAdjustment(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return prefs.getFloat(KEY_L_ADJUSTMENT, 0);
    }

    public static float getAAdjustment(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return prefs.getFloat(KEY_A_ADJUSTMENT, 0);
    }

    public static float getBAdjustment(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        return prefs.getFloat(KEY_B_ADJUSTMENT, 0);
    }

    /**
     * All three offsets go through one editor and one apply(), so they are committed together
     * rather than as three separate writes.
     */
    public static void saveLabAdjustment(Context context, float l, float a, float b) {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putFloat(KEY_L_ADJUSTMENT, l);
        editor.putFloat(KEY_A_ADJUSTMENT, a);
        editor.putFloat(KEY_B_ADJUSTMENT, b);

        editor.apply();
    }

    /**
     * Reads with a null default, and falls back to a new empty list when nothing parses, so
     * callers never receive null.
     */
    public static List<Folder> getRecentViewedCollections(Context context) {
        List<Folder> collections = Folder.fromJsonArr(context, getSharedPrefs(context).getString(KEY_RECENT_VIEWED_COLLECTIONS, null));
        if (collections != null) {
            return collections;
        }

        return new ArrayList<>();
    }

    /**
     * Moves the collection to the front, relying on Folder equality in remove. With [A, B, C],
     * adding B gives [B, A, C]. Adding D gives [D, A, B, C], which is then trimmed to [D, A, B].
     * The whole list is rewritten as JSON.
     */
    public static void addRecentViewedCollection(Context context, Folder collection) {
        List<Folder> recent = getRecentViewedCollections(context);
        recent.remove(collection);
        recent.add(0, collection);
        if (recent.size() > MAX_RECENT_VIEWED_COLLECTION_COUNT) {
            recent.remove(recent.size() - 1);
        }

        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RECENT_VIEWED_COLLECTIONS, Folder.toJson(recent));
        editor.apply();
    }

    /**
     * Returns null when no color was saved, because Gson yields null for a null JSON string.
     */
    public static LAB getLastUsedCompareColor(Context context) {
        final SharedPreferences prefs = getSharedPrefs(context);
        final String colorJson = prefs.getString(KEY_LAST_USED_COMPARE_COLOR, null);
        return new Gson().fromJson(colorJson, LAB.class);
    }

    /**
     * The color must be non-null, since its json() is called here; the result replaces any earlier
     * saved color.
     */
    public static void saveLastUsedCompareColor(Context context, LAB color) {
        final SharedPreferences prefs = getSharedPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LAST_USED_COMPARE_COLOR, color.json());
        editor.apply();
    }

    /**
     * Falls back to a new empty list when the key is missing or ComparePair.fromJson returns null.
     */
    public static List<ComparePair> getRecentComparedColorsList(Context context) {
        final SharedPreferences prefs = getSharedPrefs(context);
        final String comparedColorsJson = prefs.getString(KEY_RECENT_COMPARED_COLORS_LIST, null);
        final List<ComparePair> colorsList = ComparePair.fromJson(comparedColorsJson);

        return (colorsList != null) ? colorsList : new ArrayList<>();
    }

    /**
     * Same move-to-front and trim as addRecentViewedCollection, with a cap of ten, so adding an
     * eleventh distinct pair drops the last one. Repeats are found through ComparePair equality
     * and moved rather than duplicated.
     */
    public static void addRecentComparedColors(Context context, ComparePair pair) {
        final List<ComparePair> recent = getRecentComparedColorsList(context);

        recent.remove(pair);
        recent.add(0, pair);
        if (recent.size() > MAX_RECENT_COMPARED_COLORS_COUNT) {
            recent.remove(recent.size() - 1);
        }

        final SharedPreferences prefs = getSharedPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RECENT_COMPARED_COLORS_LIST, ComparePair.toJson(recent));
        editor.apply();
    }

    /**
     * Opens the app-private store named "settings"; StateManager uses a store under another name,
     * so keys here do not mix with its keys.
     */
    private static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
