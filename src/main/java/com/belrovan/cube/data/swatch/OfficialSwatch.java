/*
 * Represents a swatch from an official collection. It carries the collection name and optional
 * category, display color strings and an optional required permission. Instances are read in bulk
 * from JSON with a caller-supplied Gson and written back with only the @Expose fields, so the
 * cached sRGB value, selection flag and match cache stay out of the JSON. Official swatches are
 * never favorites and always report the Official owner.
 */
package com.belrovan.cube.data.swatch;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.paletteApi.model.UserPermission;

import java.util.Arrays;
import java.util.List;

/**
 * Official swatch. Collection and category names are stored as strings instead of IDs.
 */
public class OfficialSwatch extends Swatch {

    @Expose
    public final String collectionName;
    @Expose
    public final String collectionCategory; // optional
    @Expose
    public final String displaySRgb;
    @Expose
    public final String displayAdobeRgb;
    @Expose
    public final String requiredPermission; // optional

    public OfficialSwatch(final LAB lab,
                          final String name,
                          final String code,
                          final String collectionName,
                          final String collectionCategory,
                          final String displaySRgb,
                          final String displayAdobeRgb,
                          final String requiredPermission) {
        super(lab, name, code);
        this.collectionName = collectionName;
        this.collectionCategory = collectionCategory;
        this.displaySRgb = displaySRgb;
        this.displayAdobeRgb = displayAdobeRgb;
        this.requiredPermission = requiredPermission;
    }

    public static List<OfficialSwatch> fromJson(final String json, final Gson gson) throws JsonSyntaxException {
        try {
            // Gson builds these objects without running the constructor, because the class has no
            // no-argument constructor. updateRgb must therefore be called on each one to fill the
            // cached sRGB value.
            final OfficialSwatch[] swatches = gson.fromJson(json, OfficialSwatch[].class);
            for (final OfficialSwatch swatch : swatches) {
                swatch.updateRgb();
            }
            return Arrays.asList(swatches);
        } catch (Exception e) {
            // Any failure, including null input that leaves no array to loop over, is logged and
            // returned as null rather than thrown.
            Log.w("Cube-" + OfficialSwatch.class.getSimpleName(), "Error parsing official swatches: " + json);
            return null;
        }
    }

    @Override
    public final boolean equals(final Object object) {
        if (!(object instanceof OfficialSwatch)) {
            return false;
        }

        final OfficialSwatch swatch = (OfficialSwatch) object;

        // Swatches can match only within the same full collection name, such as "Reds - Spring";
        // Swatch.equals then compares name and code.
        if (!this.fullCollectionName().equals(swatch.fullCollectionName())) {
            return false;
        }

        return super.equals(object);
    }

    @Override
    public final Folder.Owner owner() {
        return Folder.Owner.Official;
    }

    @Override
    public final boolean isFavorite() {
        return false;
    }

    public final String fullCollectionName() {
        if (collectionCategory == null || collectionCategory.isEmpty()) {
            return collectionName;
        } else {
            return collectionName + " - " + collectionCategory;
        }
    }

    public boolean isPantone() {
        return UserPermission.Permission.PANTONE.equals(requiredPermission);
    }

    public static String toJson(final List<? extends OfficialSwatch> swatches) {
        // Excluding fields without @Expose keeps only lab, code, name and the five collection
        // fields.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(swatches);
    }
}
