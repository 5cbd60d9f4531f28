/*
 * Builds twelve colors by rotating the hue of the given color in 30-degree steps while keeping
 * saturation and value, so index i sits at hue plus 30*i degrees modulo 360. Each getter returns a
 * fresh array of chosen entries. For example, triadic takes indexes 0, 4 and 8, which are 0, 120
 * and 240 degrees away.
 */
package com.belrovan.cube.color;

import android.graphics.Color;

/**
 * Generates a basic color wheel from a starting color.
 */
public final class ColorWheel {

    private final int[] _colors = new int[12];

    public ColorWheel(final int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        for (int i = 0; i < _colors.length; ++i) {
            final float[] newHsv = { ((hsv[0] + (i * 30)) % 360), hsv[1], hsv[2] };
            _colors[i] = Color.HSVToColor(newHsv);
        }
    }

    /**
     * Index 11 sits at 330 degrees, that is 30 degrees before the starting hue.
     */
    public final int[] getAnalogous() {
        return new int[] { _colors[11], _colors[0], _colors[1] };
    }

    public final int[] getTriadic() {
        return new int[] { _colors[0], _colors[4], _colors[8] };
    }

    public final int[] getComplementary() {
        return new int[] { _colors[0], _colors[6] };
    }

    public final int[] getSplitComplementary() {
        return new int[] { _colors[0], _colors[5], _colors[7] };
    }

    public final int[] getTetradic() {
        return new int[] { _colors[0], _colors[2], _colors[6], _colors[8] };
    }

}
