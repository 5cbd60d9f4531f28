/*
 * Base for LAB-to-RGB profiles; subclasses supply the conversion and the name, and share the
 * clamping helper.
 */
package com.belrovan.cube.color;

/**
 * Abstract class representing an RGB color profile.
 */
public abstract class RGBColorProfile {

    public static final RGBColorProfile DEFAULT_PROFILE = new SRGBColorProfile();

    public abstract RGB convertToRgb(LAB lab);

    public abstract String getName();

    /**
     * Rounds, then clamps to 0..255: 255.6 becomes 255 and -3.2 becomes 0.
     */
    protected static int boundRgb(final double value) {
        return Math.min(Math.max((int) Math.round(value), 0), 255);
    }

}
