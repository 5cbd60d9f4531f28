/*
 * Converts a LAB colour to 8-bit sRGB by way of XYZ. It rebuilds XYZ relative to a D50 white,
 * adapts it to D65, applies the linear sRGB matrix and gamma, and finally scales each channel by
 * 255 through the inherited boundRgb.
 */
package com.belrovan.cube.color;

public final class SRGBColorProfile extends RGBColorProfile {

    @Override
    public final RGB convertToRgb(LAB lab) {
        // Zero lightness returns black at once, skipping the pipeline below.
        if (lab.l == 0) {
            return new RGB(0, 0, 0);
        }

        double var_y = (lab.l + 16) / 116;
        double var_x = lab.a / 500 + var_y;
        double var_z = var_y - lab.b / 200;
        var_x = Math.pow(var_x, 3) > 0.00885645 ? Math.pow(var_x, 3) : (var_x * 116 - 16) / 903.3;

        // Y is taken from L directly. For example, L=50 gives (66/116)^3 ≈ 0.184.
        if (lab.l > 8) {
        	var_y = Math.pow((lab.l + 16) / 116, 3);
        } else {
        	var_y = lab.l / 903.3;
        }

        var_z = Math.pow(var_z, 3) > 0.00885645 ? Math.pow(var_z, 3) : (var_z * 116 - 16) / 903.3;

        // D50 reference white
        final double ref_X = 0.96422;
        final double ref_Z = 0.82521;

        // Only X and Z are scaled, since the Y reference is 1.
        var_x = var_x * ref_X;
        var_z = var_z * ref_Z;

        // Adapt from the D50 to the D65 white point
        double adapt_x = (0.9555766 * var_x) + (-0.0230393 * var_y) + (0.0631636 * var_z);
        double adapt_y = (-0.0282895 * var_x) + (1.0099416 * var_y) + (0.0210077 * var_z);
        double adapt_z = (0.0122982 * var_x) + (-0.0204830 * var_y) + (1.3299098 * var_z);

        // Out-of-gamut colours can give linear values outside 0..1 here.
        double var_R = (3.2404542 * adapt_x) + (-1.5371385 * adapt_y) + (-0.4985314 * adapt_z);
        double var_G = (-0.9692660 * adapt_x) + (1.8760108 * adapt_y) + (0.0415560 * adapt_z);
        double var_B = (0.0556434 * adapt_x) + (-0.2040259 * adapt_y) + (1.0572252 * adapt_z);

        // For example, a linear 0.18 gives 1.055·0.18^(1/2.4)−0.055 ≈ 0.461, which is about 117.6
        // once scaled by 255.
        var_R = var_R < 0.0031308 ? 12.92 * var_R : 1.055 * (Math.pow(var_R, (1 / 2.4))) - 0.055;
        var_G = var_G < 0.0031308 ? 12.92 * var_G : 1.055 * (Math.pow(var_G, (1 / 2.4))) - 0.055;
        var_B = var_B < 0.0031308 ? 12.92 * var_B : 1.055 * (Math.pow(var_B, (1 / 2.4))) - 0.055;

        return new RGB(boundRgb(var_R * 255), boundRgb(var_G * 255), boundRgb(var_B * 255));
    }

    @Override public final String getName() {
        return "SRGB";
    }
}
