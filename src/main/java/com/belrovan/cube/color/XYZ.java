/*
 * Holds a CIE XYZ triple on a scale where white has Y=100, and converts it to LAB against the D65
 * white values 95.047/100/108.883.
 */
package com.belrovan.cube.color;

import java.io.Serializable;

public final class XYZ implements Serializable {

    public final double x, y, z;

    public XYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final LAB toLab() {
        double x = this.x / 95.047;
        double y = this.y / 100.000;
        double z = this.z / 108.883;
        
        double e = 4.0/29;
        
        // For example, XYZ equal to that white gives ratios of 1 and cube roots of 1, so LAB is
        // (100, 0, 0).
        x = x > 0.008856 ? Math.pow(x, 1 / 3.0) : (7.787 * x) + (e);
        y = y > 0.008856 ? Math.pow(y, 1 / 3.0) : (7.787 * y) + (e);
        z = z > 0.008856 ? Math.pow(z, 1 / 3.0) : (7.787 * z) + (e);

        return new LAB(116.0 * y - 16.0, 500.0 * (x - y), 200.0 * (y - z));
    }

    @Override public final String toString() {
        return "x=" + x + ", y=" + y + ", z=" + z;
    }
}
