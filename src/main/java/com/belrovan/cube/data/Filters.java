/*
 * Holds a text filter and a set of type filters. A swatch passes only when it matches the text and
 * at least one selected type, and an unset filter passes everything. Colour types are decided from
 * the HSV form of the swatch's sRGB value.
 */
package com.belrovan.cube.data;

import android.graphics.Color;

import com.belrovan.cube.data.swatch.Swatch;

import java.util.ArrayList;
import java.util.List;

public final class Filters {

    public enum Type {
        Favorite,
        White,
        Black,
        Purple,
        Blue,
        Yellow,
        Red,
        Orange,
        Green;
    }

    /**
     * The type filters. An empty list disables the filter.
     */
    private List<Type> _typeFilters = new ArrayList<>();

    /**
     * The text filter. <code>null</code> disables the filter.
     */
    private String _textFilter = null;

    public final boolean isInFilter(Swatch swatch) {
        return isInFilterText(swatch)
                && isInFilterTypes(swatch);
    }

    private boolean isInFilterText(Swatch swatch) {
        // Defaults to true if not set
        if (_textFilter == null || _textFilter.isEmpty()) {
            return true;
        }

        // _textFilter is already lowercased by setTextFilter, so this is a case-insensitive
        // substring match on the name, then on the code.
        if (swatch.hasName() && swatch.name.toLowerCase().contains(_textFilter)) {
            return true;
        }

        return (swatch.code != null && swatch.code.toLowerCase().contains(_textFilter));
    }

    private boolean isInFilterTypes(Swatch swatch) {
        // Defaults to true if no types selected
        if (_typeFilters.isEmpty()) {
            return true;
        }

        // Only calculate hsv after we've checked that there's type filters
        float[] hsv = new float[3];
        // Android fills hue in 0..360 and saturation and value in 0..1.
        Color.colorToHSV(swatch.sRgb(), hsv);

        for (Type type : _typeFilters) {
            if (isInFilterText(swatch) && isInFilterType(swatch, hsv[0], hsv[1], hsv[2], type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The order matters. Favourite is checked first, so it matches whatever the colour. Dark or
     * grey swatches then match only Black or White and never a hue: h=0, s=0.9, v=0.25 matches
     * Black, not Red, while s≤0.1 with v in (0.3, 0.5] is also Black.
     */
    private static boolean isInFilterType(Swatch swatch, float h, float s, float v, Type type) {
        if (type == Type.Favorite && swatch.isFavorite()) {
            return true;
        } else if (s <= 0.1 && v <= 0.5 || v <= 0.3) {
            return type == Type.Black;
        } else if (s <= 0.1 && v > 0.5) {
            return type == Type.White;
        } else if (type == Type.Red && (h <= 15 || h > 315)) {
            return true;
        } else if (type == Type.Orange && h > 15 && h <= 45) {
            return true;
        } else if (type == Type.Yellow && h > 45 && h <= 75) {
            return true;
        } else if (type == Type.Green && h > 75 && h <= 175) {
            return true;
        } else if (type == Type.Blue && h > 175 && h <= 250) {
            return true;
        } else if (type == Type.Purple && h > 250 && h <= 315) {
            return true;
        }

        return false;
    }

    public final List<Type> typeFilters() {
        return _typeFilters;
    }

    /**
     * Stores the caller's list as given, and typeFilters returns that same list, so later changes
     * to it alter filtering.
     */
    public final void setTypeFilters(List<Type> types) {
        _typeFilters = types;
    }

    public final void setTextFilter(String text) {
        // Whitespace-only text becomes empty, which isInFilterText treats as off.
        _textFilter = text.trim().toLowerCase();
    }
}
