/*
 * Converts a LAB color to 8-bit RGB channels by way of XYZ. LAB is turned into relative XYZ,
 * scaled by the reference white and passed through two 3x3 matrices. The result is then gamma
 * encoded and clamped with the inherited boundRgb.
 */
package com.belrovan.cube.color;

/**
 * Profile for converting LAB to RGB using the AdobeRGB color model.
 */
public final class AdobeRGBColorProfile extends RGBColorProfile {
    @Override
    public final RGB convertToRgb(final LAB lab) {
        // Zero lightness goes straight to pure black and skips all the arithmetic below.
        if (lab.l == 0) {
            return new RGB(0, 0, 0);
        }

        final double fy = (lab.l + 16f) / 116f;
        final double fx = lab.a / 500f + fy;
        final double fz = fy - lab.b / 200f;

        // Each axis uses the cube of f above the 0.00885645 threshold and a linear segment below
        // it. For Y the choice is made on L itself, so L=50 gives (66/116)^3 ≈ 0.184.
        final double xr = (Math.pow(fx, 3) > 0.00885645) ? Math.pow(fx, 3) : ((116 * fx) - 16) / 903.3;
        final double yr = (lab.l > 8) ? Math.pow((lab.l + 16f) / 116f, 3) : lab.l / 903.3;
        final double zr = (Math.pow(fz, 3) > 0.00885645) ? Math.pow(fz, 3) : ((116 * fz) - 16) / 903.3;

        // Scale by the reference white
        final double xw = xr * 0.96422;
        final double zw = zr * 0.82521;

        final double x1 = (0.9555766 * xw) + (-0.0230393 * yr) + (0.0631636 * zw);
        final double y1 = (-0.0282895 * xw) + (1.0099416 * yr) + (0.0210077 * zw);
        final double z1 = (0.0122982 * xw) + (-0.020483 * yr) + (1.3299098 * zw);

        final double r = (2.041369 * x1) + (-0.5649464 * y1) + (-0.3446944 * z1);
        final double g = (-0.969266 * x1) + (1.8760108 * y1) + (0.041556 * z1);
        final double b = (0.0134474 * x1) + (-0.1183897 * y1) + (1.0154096 * z1);

        // Linear values under 0.0031308 get a straight 12.92 slope, and larger ones get a 1/2.4
        // power curve. The results are then scaled to 0..255 and clamped, so a negative channel
        // ends at 0 and one above 1 ends at 255.
        final double finalR = (r < 0.0031308) ? (r * 12.92) : (1.055 * Math.pow(r, 1 / 2.4) - 0.055);
        final double finalG = (g < 0.0031308) ? (g * 12.92) : (1.055 * Math.pow(g, 1 / 2.4) - 0.055);
        final double finalB = (b < 0.0031308) ? (b * 12.92) : (1.055 * Math.pow(b, 1 / 2.4) - 0.055);
        return new RGB(boundRgb(finalR * 255), boundRgb(finalG * 255), boundRgb(finalB * 255));
    }

    @Override
    public final String getName() {
        return "AdobeRGB";
    }
}
