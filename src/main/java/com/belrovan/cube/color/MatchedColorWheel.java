/*
 * Builds twelve colors 30 degrees apart in hue around a swatch and pairs each with the paint
 * PaintMatcher finds in the match collections from settings. All twelve matches run in the
 * constructor, so building one costs twelve match calls. The getters then return fresh arrays that
 * refer to the same stored pairs, using the same index sets as ColorWheel.
 */
package com.belrovan.cube.color;

import android.content.Context;
import android.graphics.Color;

import com.belrovan.cube.data.ComparePair;
import com.belrovan.cube.data.PaintMatcher;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Match;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;

import java.util.List;

/**
 * Generates a matched color wheel from a starting color.
 */
public final class MatchedColorWheel {

    private final ComparePair[] _matches = new ComparePair[12];

    public MatchedColorWheel(final Context context, final Swatch swatch) {
        final List<Folder> folders = SettingsManager.getMatchCollections(context);
        final float[] hsv = new float[3];
        Color.colorToHSV(swatch.sRgb(), hsv);

        // Each rotated color goes from a packed int through RGB and XYZ to LAB, because the
        // matcher takes LAB.
        for (int i = 0; i < _matches.length; ++i) {
            final float[] newHsv = { ((hsv[0] + (i * 30)) % 360), hsv[1], hsv[2] };
            final int hsvColor = Color.HSVToColor(newHsv);
            LAB lab = new RGB(hsvColor).toXyz().toLab();
            // Slot 0 uses the swatch's own LAB rather than the round-tripped one, so the starting
            // color is matched as stored and not after RGB rounding.
            if (i <= 0) {
                lab = swatch.lab;
            }

            // Each slot gets its own UserSwatch, and the pair keeps both the target color and its
            // match.
            final UserSwatch userSwatch = new UserSwatch(lab);
            final Match match = PaintMatcher.get(context).match(userSwatch, folders);
            _matches[i] = new ComparePair(userSwatch, match);
        }
    }

    public final ComparePair[] getAnalogous() {
        return new ComparePair[] { _matches[11], _matches[0], _matches[1] };
    }

    public final ComparePair[] getTriadic() {
        return new ComparePair[] { _matches[0], _matches[4], _matches[8] };
    }

    public final ComparePair[] getComplementary() {
        return new ComparePair[] { _matches[0], _matches[6] };
    }

    public final ComparePair[] getSplitComplementary() {
        return new ComparePair[] { _matches[0], _matches[5], _matches[7] };
    }

    public final ComparePair[] getTetradic() {
        return new ComparePair[] { _matches[0], _matches[2], _matches[6], _matches[8] };
    }

}
