/*
 * Immutable LAB color whose components are clamped on construction, with Euclidean distance and
 * Gson serialisation of its three components.
 */
package com.belrovan.cube.color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.belrovan.cube.util.MathUtils;

import java.io.Serializable;

/**
 * Value object encapsulating LAB values.
 */
public final class LAB implements Serializable {

    /**
     * Length of the diagonal of the clamped range box, sqrt(100² + 256² + 256²) ≈ 375.6. It is the
     * largest distance two instances can have.
     */
    public static final double MAX_DISTANCE
        = Math.sqrt(Math.pow(100, 2) + Math.pow(256, 2) + Math.pow(256, 2));

    @Expose
    public final float l;

    @Expose
    public final float a;

    @Expose
    public final float b;

    /**
     * Narrows to float before clamping, so any precision beyond float is lost.
     */
    public LAB(final double l, final double a, final double b) {
        this((float) l, (float) a, (float) b);
    }

    /**
     * Out-of-range inputs are clamped, not rejected: L=120 becomes 100 and a=-200 becomes -128.
     */
    public LAB(final float l, final float a, final float b) {
        this.l = Math.min(Math.max(l, 0), 100);
        this.a = Math.min(Math.max(a, -128), 128);
        this.b = Math.min(Math.max(b, -128), 128);
    }

    public static LAB generate() {
        return new LAB(
                MathUtils.rand(0, 100),
                MathUtils.rand(-128, 128),
                MathUtils.rand(-128, 128)
        );
    }

    /**
     * Square root of distanceSquared; distanceSquared alone skips the root when only ordering
     * matters.
     */
    public final double distance(final LAB other) {
        return Math.sqrt(distanceSquared(other));
    }

    public final double distanceSquared(final LAB other) {
        return Math.pow(l - other.l, 2) + Math.pow(a - other.a, 2) + Math.pow(b - other.b, 2);
    }

    public final String toFormatString() {
        return String.format("%.1f, %.1f, %.1f", l, a, b);
    }

    @Override
    public final String toString() {
        return "l=" + l + ", a=" + a + ", b=" + b;
    }

    public final String json() {
        return jsonObj().toString();
    }

    public final JsonElement jsonObj() {
        // Only @Expose fields are written, so the output holds exactly l, a and b.
        final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJsonTree(this);
    }

}
