/*
 * Holds a swatch's LAB color, name and code, and derives display helpers from an sRGB value cached
 * by updateRgb. The constructor fills that cache, but any instance created without running it must
 * call updateRgb before sRgb, isDark or textColorId are used. A list of matching official swatches
 * can be attached together with a cache timestamp.
 */
package com.belrovan.cube.data.swatch;

import android.graphics.Color;

import com.google.gson.annotations.Expose;
import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.color.RGB;
import com.belrovan.cube.color.RGBColorProfile;

import java.io.Serializable;
import java.util.List;

/**
 * Common base class for any color swatch. The sRGB value is calculated from LAB during
 * construction for fast repeated usages.
 */
public abstract class Swatch implements Serializable {

    @Expose
    public final LAB lab;
    @Expose
    public final String code;
    @Expose
    public String name;
    public boolean isSelected = false;

    private int _sRgb;
    private List<? extends OfficialSwatch> _matches;
    private long _cacheDate;

    public Swatch(final LAB lab,
                  final String name,
                  final String code) {
        this.lab = lab;
        // Null name and code become empty strings, so hasName, displayTitle and equals can call
        // methods on them directly.
        this.name = name != null ? name : ""; // safeguard against nulls
        this.code = code != null ? code : ""; // safeguard against nulls
        updateRgb();
    }

    public final void updateRgb() {
        final RGB rgb = RGBColorProfile.DEFAULT_PROFILE.convertToRgb(lab);
        _sRgb = Color.rgb(rgb.red, rgb.green, rgb.blue);
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof Swatch)) {
            return false;
        }

        final Swatch swatch = (Swatch) object;

        return name.equals(swatch.name) && code.equals(swatch.code);
    }

    public final int sRgb() {
        return _sRgb;
    }

    public final int textColorId() {
        return isDark() ? android.R.color.white : R.color.text_main_1;
    }

    public final boolean isDark() {
        // The threshold is on a 0 to 255 luminance scale. Pure white scores 255 and takes the main
        // text color, while black scores 0 and takes white text.
        return luminance() <= 150;
    }

    // Light Reflective Value
    public final double lrv() {
        // Converts lightness to a 0 to 100 light reflective value; an L of 100 gives (116 / 116)
        // cubed times 100, which is 100.
        return 100 * Math.pow((lab.l + 16) / 116, 3);
    }

    private double luminance() {
        return 0.2126 * Color.red(_sRgb) + 0.7152 * Color.green(_sRgb) + 0.0722 * Color.blue(_sRgb);
    }

    public final boolean hasName() {
        return !name.isEmpty();
    }

    public final String displayTitle() {
        return hasName() ? name : code;
    }

    public final String displaySubtitle() {
        return hasName() ? code : null;
    }

    public final List<? extends OfficialSwatch> matches() {
        return _matches;
    }

    public final long cacheDate() {
        return _cacheDate;
    }

    /**
     * Synchronized so the list and its timestamp are written together under the swatch's lock.
     */
    public final synchronized void setMatches(final List<? extends OfficialSwatch> matches, final long cacheDate) {
        _matches = matches;
        _cacheDate = cacheDate;
    }

    public abstract Folder.Owner owner();

    public abstract boolean isFavorite();
}
