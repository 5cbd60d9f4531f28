/*
 * Checks the colour conversions: sRGB through XYZ to Lab, Lab back to RGB through the default
 * profile, and LAB's range clamping and distance.
 */
package com.belrovan.cube.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorConversionTest {

    @Test
    public void rgbToLabAndBack() {
        LAB white = new RGB(255, 255, 255).toXyz().toLab();
        assertEquals(100, white.l, 0.1);
        assertEquals(0, white.a, 0.1);
        assertEquals(0, white.b, 0.1);
        LAB red = new RGB(255, 0, 0).toXyz().toLab();
        // Pure sRGB red lands near the usual Lab values of about 53.2, 80.1 and 67.2, each within
        // 0.2.
        assertEquals(53.2, red.l, 0.2);
        assertEquals(80.1, red.a, 0.2);
        assertEquals(67.2, red.b, 0.2);

        RGB back = RGBColorProfile.DEFAULT_PROFILE.convertToRgb(new LAB(100f, 0f, 0f));
        assertEquals("#FFFFFF", back.toHexString().toUpperCase());
        // A black that still carries chroma gives a red channel of 0.
        assertEquals(0, RGBColorProfile.DEFAULT_PROFILE.convertToRgb(new LAB(0f, 20f, 20f)).red);
    }

    @Test
    public void labIsClampedAndDistanceIsEuclidean() {
        LAB lab = new LAB(120f, -200f, 300f);
        // Out-of-range inputs are clamped: L to 100, a to -128 and b to 128.
        assertEquals(100, lab.l, 0);
        assertEquals(-128, lab.a, 0);
        assertEquals(128, lab.b, 0);
        // Differences of 3 in L and 4 in a give sqrt(9 + 16) = 5.
        assertEquals(5, new LAB(50f, 0f, 0f).distance(new LAB(53f, 4f, 0f)), 1e-6);
    }
}
