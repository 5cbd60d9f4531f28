/*
 * Immutable holder for four CMYK components, filled from the first four entries of an array such
 * as the one CMYKColorProfile.convertToCmyk returns.
 */
package com.belrovan.cube.color;

import java.io.Serializable;

/**
 * Value object representing CMYK values.
 */
public final class CMYK implements Serializable {

    public final float c;

    public final float m;

    public final float y;

    public final float k;

    /**
     * The array must have at least four elements; a shorter one throws
     * ArrayIndexOutOfBoundsException.
     */
    public CMYK(final float[] cmyk) {
        this.c = cmyk[0];
        this.m = cmyk[1];
        this.y = cmyk[2];
        this.k = cmyk[3];
    }

    @Override
    public final String toString() {
        return "c=" + c + ", m=" + m + ", y=" + y + ", k=" + k;
    }

}
