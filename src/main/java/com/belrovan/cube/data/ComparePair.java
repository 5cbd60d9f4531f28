/*
 * Pairs two swatches and scores how close they are from the LAB distance, both as a clamped
 * percentage and as a 0–3 star rating. It also writes lists of pairs to JSON and reads them back.
 * Parsed pairs are always built as OfficialSwatch instances whose RGB is recomputed from LAB.
 */
package com.belrovan.cube.data;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.swatch.OfficialSwatch;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ComparePair implements Serializable {

    @Expose public final Swatch swatch1;
    @Expose public final Swatch swatch2;

    /**
     * Wraps bare LAB values in UserSwatch instances.
     */
    public ComparePair(LAB lab1, LAB lab2) {
        this(new UserSwatch(lab1), new UserSwatch(lab2));
    }

    public ComparePair(Swatch swatch1, Swatch swatch2) {
        this.swatch1 = swatch1;
        this.swatch2 = swatch2;
    }

    @Override public final boolean equals(Object obj) {
        if (!(obj instanceof ComparePair)) {
            return false;
        }

        ComparePair other = (ComparePair) obj;
        // Equality compares the sRGB ints slot by slot, so (A,B) does not equal (B,A).
        return swatch1.sRgb() == other.swatch1.sRgb() && swatch2.sRgb() == other.swatch2.sRgb();
    }

    public final double distance() {
        return swatch1.lab.distance(swatch2.lab);
    }

    /**
     * Half of MAX_DISTANCE is the zero point. A distance of 0 gives 100, a distance of a quarter
     * of MAX_DISTANCE gives 50, and anything at or beyond half clamps to 0.
     */
    public final int matchPercent() {
        double match = (LAB.MAX_DISTANCE / 2.0 - distance());
        return (int) Math.min(Math.max(match / (LAB.MAX_DISTANCE / 2.0) * 100, 0), 100);
    }

    /**
     * For example, a distance of 2.5 gives 3 stars, 5 gives 2, 8 gives 1 and 12 gives 0.
     */
    public final int stars() {
        double distance = distance();
        if (distance <= 3) {
            return 3;
        }
        if (distance <= 6) {
            return 2;
        }
        if (distance <= 10) {
            return 1;
        }
        return 0;
    }

    /**
     * Input that is not a JSON array, or an element that is not an object (which fails the cast),
     * returns null rather than an empty list. A single pair that fails to parse is only skipped.
     */
    public static List<ComparePair> fromJson(String json) {
        try {
            List<ComparePair> pairs = new ArrayList<>();

            JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
            for (JsonElement jsonElement : jsonArray) {
                ComparePair pair = fromJson((JsonObject) jsonElement);
                if (pair != null) {
                    pairs.add(pair);
                }
            }

            return pairs;
        } catch (Exception ex) {
            Log.i("Cube-" + ComparePair.class.getSimpleName(), "Error parsing compare pairs: " + json);
            return null;
        }
    }

    /**
     * Returns null on any failure, for instance a missing "swatch1" or "swatch2" key, so that the
     * caller can drop the pair.
     */
    private static ComparePair fromJson(JsonObject jsonObject) {
        try {
            JsonObject jsonSwatch1 = jsonObject.getAsJsonObject("swatch1");
            JsonObject jsonSwatch2 = jsonObject.getAsJsonObject("swatch2");
            OfficialSwatch swatch1 = new Gson().fromJson(jsonSwatch1, OfficialSwatch.class);
            OfficialSwatch swatch2 = new Gson().fromJson(jsonSwatch2, OfficialSwatch.class);

            // Recalculate RGB from LAB
            swatch1.updateRgb();
            swatch2.updateRgb();

            return new ComparePair(swatch1, swatch2);
        } catch (Exception ex) {
            Log.i("Cube-" + ComparePair.class.getSimpleName(),
                    "Error parsing compare pair: " + jsonObject.toString());
            return null;
        }
    }

    public static String toJson(List<ComparePair> pairs) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(pairs);
    }
}
