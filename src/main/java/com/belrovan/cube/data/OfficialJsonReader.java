/*
 * Reads color databases stored as JSON under a "color_db" directory, looking in the bundled assets
 * first and falling back to the same relative path under the app's external files directory.
 * getFilenames collects the candidate file names from both places. loadFolder parses a file's
 * header into a Folder, and loadSwatches later reopens the same file by that Folder's filename to
 * build the swatches. Every swatch takes the folder's name, category and required permission, so
 * loadSwatches needs a Folder that loadFolder has already read. Each load opens its own stream and
 * closes it before returning.
 */
package com.belrovan.cube.data;

import android.content.Context;
import android.os.Build;
import android.util.JsonReader;

import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.OfficialSwatch;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.Swatches;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the color database JSON files, bundled or in the external files directory. A folder's
 * header fields are read only up to the "paints" key. Its swatches are read in a second pass
 * that skips everything except "paints".
 */
final class OfficialJsonReader {
    /**
     * JSON keys, matched exactly and case-sensitively by the switch in readFolder and the equals
     * chains in loadSwatches and readSwatch.
     */
    private static final String JSON_KEY_VERSION = "version";
    private static final String JSON_KEY_MANUFACTURER = "manufacturer";
    private static final String JSON_KEY_MANUFACTURER_LOCALIZED = "manufacturer_localized";
    private static final String JSON_KEY_CATEGORY = "category";
    private static final String JSON_KEY_RESTRICTED = "restricted";
    private static final String JSON_KEY_REQUIRED_PERMISSION = "requiredPermission";
    private static final String JSON_KEY_PAINTS = "paints";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_CODE = "code";
    private static final String JSON_KEY_L_VAL = "lValue";
    private static final String JSON_KEY_A_VAL = "aValue";
    private static final String JSON_KEY_B_VAL = "bValue";
    private static final String JSON_SRGB = "sRgb";
    private static final String JSON_ADOBE_RGB = "adobeRgb";

    private static final String COLOR_DB_DIR = "color_db";
    private static final String FILE_EXTENSION = ".json";


    /**
     * Throwing here means the class cannot be instantiated even through reflection; all members
     * are static.
     */
    private OfficialJsonReader() {
        throw new AssertionError();
    }

    /**
     * Only FileNotFoundException from the asset lookup triggers the external fallback, so any
     * other IOException is passed on. If the same name exists in both places, the asset always
     * wins: for "foo.json" the asset "color_db/foo.json" is tried before <external files
     * dir>/color_db/foo.json.
     */
    private static InputStream getInputStream(Context context, String filename) throws IOException {
        String path = getPath(filename);
        try {
            return context.getAssets().open(path);
        } catch (FileNotFoundException e) {
            // listed by getFilenames from the external files directory
            return new FileInputStream(new File(context.getExternalFilesDir(null), path));
        }
    }

    /**
     * The asset path is relative to the assets root, e.g. "foo.json" becomes "color_db/foo.json".
     */
    private static String getPath(String filename) {
        return String.format("%s/%s", COLOR_DB_DIR, filename);
    }

    /**
     * Returns bare file names, not paths, with asset names first and external ones after. The
     * extension test is case-insensitive, so "Foo.JSON" is kept. Names found in both places are
     * not merged, so such a name appears twice and both entries open the asset.
     */
    static List<String> getFilenames(Context context) throws IOException {
        List<String> filenames = new ArrayList<String>();
        String[] assets = context.getAssets().list(COLOR_DB_DIR);
        for (String asset : assets) {
            String lowerName = asset.toLowerCase();
            if (lowerName.endsWith(FILE_EXTENSION)) {
                filenames.add(asset);
            }
        }

        // external color databases are only looked up from KitKat on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return filenames;
        }
        // getExternalFilesDir returns null when shared storage is unavailable; in that case, or
        // when the directory is missing, only the asset names are returned.
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir == null || !externalDir.exists()) {
            return filenames;
        }

        // The same directory that getInputStream falls back to for names missing from the assets.
        File externalDbDir = new File(externalDir.getAbsolutePath() + "/" + COLOR_DB_DIR);
        if (!externalDbDir.exists()) {
            return filenames;
        }
        for (String file : externalDbDir.list()) {
            String lowerName = file.toLowerCase();
            if (lowerName.endsWith(FILE_EXTENSION)) {
                filenames.add(file);
            }
        }

        return filenames;
    }

    /**
     * Both closes run in finally and swallow their own failures, so a close error never hides the
     * Folder or an exception thrown by readFolder.
     */
    static Folder loadFolder(Context context, String filename) throws Exception {
        InputStream inputStream = null;
        JsonReader reader = null;

        try {
            inputStream = getInputStream(context, filename);
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            return readFolder(context, filename, reader);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Header keys may come in any order but must come before "paints", because nothing after that
     * key is read. "manufacturer_localized" overrides a plain "manufacturer" read before it, and a
     * plain one read after a localized name is skipped. Example:
     * {"manufacturer":"A","manufacturer_localized":{"de":"B"},"version":1,"paints":[]} with
     * language code "de" yields name "B". Name and version are required; category, restricted and
     * requiredPermission stay null when absent.
     */
    private static Folder readFolder(Context context, String filename, JsonReader reader) throws Exception {
        String name = null;
        String category = null;
        Double version = null;
        List<String> restricted = null;
        String requiredPermission = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
                case JSON_KEY_MANUFACTURER:
                    if (name == null) {
                        name = reader.nextString();
                    } else {
                        // either a '_localized' version of the name has already been read or something went wrong
                        reader.skipValue();
                    }
                    break;
                case JSON_KEY_MANUFACTURER_LOCALIZED:
                    String localizedName = readLocalizedName(context, reader);
                    if (localizedName != null) {
                        name = localizedName;
                    }
                    break;
                case JSON_KEY_VERSION:
                    version = reader.nextDouble();
                    break;
                case JSON_KEY_CATEGORY:
                    category = reader.nextString();
                    break;
                // A repeated "restricted" key replaces the earlier list instead of adding to it.
                case JSON_KEY_RESTRICTED:
                    restricted = new ArrayList<String>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        restricted.add(reader.nextString());
                    }
                    reader.endArray();
                    break;
                case JSON_KEY_REQUIRED_PERMISSION:
                    requiredPermission = reader.nextString();
                    break;
                // The paints array is skipped here and parsed by loadSwatches in its own pass. The
                // name and version must already be known at this point; values that appear after
                // "paints" are never seen, so the file is rejected.
                case JSON_KEY_PAINTS:
                    reader.skipValue();
                    if (name != null && version != null) {
                        return Folder.ofOfficial(filename, name, category, version, restricted, requiredPermission);
                        // don't bother reading the rest
                    }
                    throw new RuntimeException("Failed to read invalid folder (no name or no version): " + filename);
                default:
                    reader.skipValue();
            }
        }

        // Reached only when the top-level object ends without a "paints" key.
        throw new RuntimeException("Failed to read invalid folder (no paints): " + filename);
    }

    /**
     * Expects an object that maps language codes to names and keeps the value under the app's
     * language_code string resource, the last one if the key repeats. Returns null when no entry
     * matches. The whole object is consumed, including endObject, so readFolder's loop continues
     * at the next key.
     */
    private static String readLocalizedName(Context context, JsonReader reader) throws IOException {
        String name = null;
        String languageCode = context.getString(R.string.language_code);

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals(languageCode)) {
                name = reader.nextString();

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return name;
    }

    /**
     * Skips every top-level key until "paints" and returns as soon as that array is parsed.
     * Streams are closed on every exit path, and an IOException from parsing still propagates
     * after the closes.
     */
    static Swatches loadSwatches(Context context, Folder folder) throws IOException {
        InputStream inputStream = null;
        JsonReader reader = null;

        try {
            inputStream = getInputStream(context, folder.filename);
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals(JSON_KEY_PAINTS)) {
                    List<Swatch> items = readSwatches(folder, reader);
                    return new Swatches(items);
                } else {
                    reader.skipValue();
                }
            }

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        // Reached only when the file has no "paints" key, giving an empty Swatches instead of an
        // error.
        return new Swatches();
    }

    /**
     * Each array element must be an object; swatches keep the file's order.
     */
    private static List<Swatch> readSwatches(Folder folder, JsonReader reader) throws IOException {
        List<Swatch> swatches = new ArrayList<Swatch>();

        reader.beginArray();
        while (reader.hasNext()) {
            swatches.add(readSwatch(folder, reader));
        }
        reader.endArray();

        return swatches;
    }

    /**
     * Missing L, a or b values default to 0, so a swatch without any of them sits at LAB (0, 0,
     * 0), while missing strings stay null. The folder's name, category and requiredPermission are
     * copied into each swatch; PaintMatcher.allowMatching compares that permission.
     */
    private static Swatch readSwatch(Folder folder, JsonReader reader) throws IOException {
        String name = null;
        String code = null;
        double l = 0;
        double a = 0;
        double b = 0;
        String displaySRgb = null;
        String displayAdobeRgb = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals(JSON_KEY_TITLE)) {
                name = reader.nextString();
            } else if (key.equals(JSON_KEY_CODE)) {
                code = reader.nextString();
            } else if (key.equals(JSON_KEY_L_VAL)) {
                l = reader.nextDouble();
            } else if (key.equals(JSON_KEY_A_VAL)) {
                a = reader.nextDouble();
            } else if (key.equals(JSON_KEY_B_VAL)) {
                b = reader.nextDouble();
            } else if (key.equals(JSON_SRGB)) {
                displaySRgb = reader.nextString();
            } else if (key.equals(JSON_ADOBE_RGB)) {
                displayAdobeRgb = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return new OfficialSwatch(new LAB(l, a, b), name, code, folder.name, folder.category, displaySRgb, displayAdobeRgb, folder.requiredPermission);
    }
}
