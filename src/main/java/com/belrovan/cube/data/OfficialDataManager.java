/*
 * Serves official folders and their swatches from a process-wide singleton that loads each on
 * first use through OfficialJsonReader. Folders are read once into a map sorted by fullName,
 * leaving out those restricted in the default locale's country. Swatches are cached per folder
 * fullName. Callers need no setup order, because each getter loads what it needs first.
 */
package com.belrovan.cube.data;

import android.content.Context;
import android.util.Log;

import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.Swatches;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class OfficialDataManager {
    private static OfficialDataManager _instance;
    private final Context _context;

    private final Map<String, Swatches> _dbs;
    private Map<String, Folder> _dbFolders;

    private OfficialDataManager(Context context) {
        _dbs  = Collections.synchronizedMap(new HashMap<String, Swatches>());
        _context = context;
    }

    /**
     * Keeps the first Context it is given; contexts passed later are ignored.
     */
    public static synchronized OfficialDataManager get(Context context) {
        if (_instance == null) {
            _instance = new OfficialDataManager(context);
        }

        return _instance;
    }

    /**
     * A folder not cached yet is loaded first; the cache is keyed by fullName.
     */
    final Swatches getSwatches(Folder folder) throws IOException {
        cacheSwatches(folder);
        List<Swatch> items = _dbs.get(folder.fullName()).items;
        return new Swatches(items);
    }

    final List<Folder> getFolders() throws IOException {
        cacheFolders();
        // Returns a new list in fullName order, taken from the TreeMap.
        return new ArrayList<>(_dbFolders.values());
    }

    final Folder getFolder(String fullName) throws IOException {
        cacheFolders();
        // Returns null for an unknown or country-restricted folder.
        return _dbFolders.get(fullName);
    }

    /**
     * Check and load run under the instance lock, so two threads cannot load the same folder
     * twice. A failed load stores nothing and throws, so the next call tries again.
     */
    private synchronized void cacheSwatches(Folder folder) throws IOException {
        if (_dbs.containsKey(folder.fullName())) {
            return;
        }

        Log.i("Cube-" + getClass().getSimpleName(), "Caching: " + folder.filename);
        Swatches swatches = OfficialJsonReader.loadSwatches(_context, folder);
        _dbs.put(folder.fullName(), swatches);

        Log.i("Cube-" + getClass().getSimpleName(),
                "Finished caching: " + folder.filename + " (" + folder.version + ")");
    }

    private synchronized void cacheFolders() throws IOException {
        if (_dbFolders != null) {
            return;
        }

        // assigned only once loaded, so a failed listing is tried again on the next call
        Map<String, Folder> dbFolders = new TreeMap<>();
        // The country is read once, at load time, so a later locale change does not refilter the
        // cached folders.
        String countryCode = Locale.getDefault().getCountry();

        for (String filename : OfficialJsonReader.getFilenames(_context)) {
            // A file that fails to load is logged and skipped rather than failing the whole
            // listing.
            try {
                Folder folder = OfficialJsonReader.loadFolder(_context, filename);

                // Skip collections restricted in the current country, unless restrictions are disabled
                if (SettingsManager.getMatchRestrictionsDisabled(_context)
                        || !folder.restrictedCountries.contains(countryCode)) {

                    dbFolders.put(folder.fullName(), folder);
                }
            } catch (Exception ex) {
                Log.w("Cube-" + getClass().getSimpleName(),
                        "Error caching folder: " + ex.getMessage());
            }
        }
        _dbFolders = dbFolders;
    }
}
