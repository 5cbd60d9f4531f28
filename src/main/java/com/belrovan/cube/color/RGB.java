/*
 * Holds three integer channels and converts them to XYZ with the sRGB transfer curve and matrix,
 * along with text formats. No range check is made, so channels are kept as given.
 */
package com.belrovan.cube.color;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Value object representing RGB values with utility conversion methods.
 */
public final class RGB implements Serializable {

    public final int red;

    public final int green;

    public final int blue;

    /**
     * Unpacks a packed ARGB int as used by android.graphics.Color; alpha is dropped.
     */
    public RGB(final int color) {
        this(Color.red(color), Color.green(color), Color.blue(color));
    }

    public RGB(final int red, final int green, final int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public final XYZ toXyz() {
        final double r = red / (double)255;
        final double g = green / (double)255;
        final double b = blue / (double)255;

        // Linearises each channel: a straight 12.92 slope at or below 0.04045 and a 2.4 power
        // curve above it.
        final double aR = (r > .04045) ? (Math.pow((r + .055) / 1.055, 2.4))
                : (r / 12.92);
        final double aG = (g > .04045) ? (Math.pow((g + .055) / 1.055, 2.4))
                : (g / 12.92);
        final double aB = (b > .04045) ? (Math.pow((b + .055) / 1.055, 2.4))
                : (b / 12.92);

        // Scaling by 100 makes white (255, 255, 255) come out with y = 100, since the Y row sums
        // to 1.
        final double wR = 100 * aR;
        final double wG = 100 * aG;
        final double wB = 100 * aB;

        final double x = (wR * .4124) + (wG * .3576) + (wB * .1805);
        final double y = (wR * .2126) + (wG * .7152) + (wB * .0722);
        final double z = (wR * .0193) + (wG * .1192) + (wB * .9505);
        return new XYZ(x, y, z);
    }

    public final String toFormatString() {
        return red + ", " + green + ", " + blue;
    }

    /**
     * Writes two uppercase hex digits per channel, so (255, 128, 0) gives #FF8000.
     */
    public final String toHexString() {
        return String.format("#%02X%02X%02X", red, green, blue);
    }

    @Override
    public final String toString() {
        return "r=" + red + ", g=" + green + ", b=" + blue;
    }

}
