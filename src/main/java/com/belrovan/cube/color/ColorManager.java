/*
 * Process-wide entry point for converting a swatch's LAB value. RGB conversion uses whatever
 * profile the settings return on each call. CMYK profiles are parsed once per profile code and
 * kept in a map for the life of the singleton, so switching the setting back reuses an earlier
 * load.
 */
package com.belrovan.cube.color;

import android.content.Context;

import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.swatch.Swatch;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Access to color profile conversions.
 */
public final class ColorManager {

    private static ColorManager _instance;

    private Map<String, CMYKColorProfile> _cmykProfiles = new HashMap<String, CMYKColorProfile>();

    private final Context _context;

    private ColorManager(final Context context) {
        _context = context;
    }

    /**
     * Creates the singleton on the first call and keeps that first context; contexts passed on
     * later calls are ignored.
     */
    public synchronized static ColorManager get(final Context context) {
        if (_instance == null) {
            _instance = new ColorManager(context);
        }
        return _instance;
    }

    public final RGB getRGB(final Swatch swatch) {
        return SettingsManager.getRGBColorProfile(_context).convertToRgb(swatch.lab);
    }

    /**
     * Reads the current profile code and loads its tables if they are absent, then converts. A
     * failed load throws IOException and stores nothing.
     */
    public final CMYK getCMYK(final Swatch swatch) throws IOException {
        final String profile = SettingsManager.getCMYKColorProfileCode(_context);
        cache(profile);
        final CMYKColorProfile cmykColorProfile = _cmykProfiles.get(profile);
        return new CMYK(cmykColorProfile.convertToCmyk(swatch.lab));
    }

    /**
     * Reports whether the current profile is loaded, without loading it.
     */
    public final boolean isCached() {
        final String profile = SettingsManager.getCMYKColorProfileCode(_context);
        return _cmykProfiles.containsKey(profile);
    }

    public final void cache() throws IOException {
        final String profile = SettingsManager.getCMYKColorProfileCode(_context);
        cache(profile);
    }

    /**
     * The check and the put both run under the instance lock, so two callers asking for the same
     * missing code load it only once.
     */
    private synchronized void cache(final String profile) throws IOException {
        if (!_cmykProfiles.containsKey(profile)) {
            _cmykProfiles.put(profile, new CMYKColorProfile(profile, _context));
        }
    }

}
