/*
 * Pairs an official swatch with its squared color distance to some target, so that a list of
 * matches can be sorted nearest-first.
 */
package com.belrovan.cube.data.swatch;

import com.belrovan.cube.color.LAB;

/**
 * Color swatch match. Specifies the distance for sorting.
 */
public final class Match extends OfficialSwatch implements Comparable<Match> {

    public final double distanceSquared;

    public Match(final LAB lab,
                 final String name,
                 final String code,
                 final String collectionName,
                 final String collectionCategory,
                 final String displaySRgb,
                 final String displayAdobeRgb,
                 final String requiredPermission) {
        // Without a distance the match gets 0, which ranks it alongside the closest possible
        // matches.
        this(lab, name, code, collectionName, collectionCategory, displaySRgb, displayAdobeRgb, requiredPermission, 0);
    }

    public Match(final LAB lab,
                 final String name,
                 final String code,
                 final String collectionName,
                 final String collectionCategory,
                 final String displaySRgb,
                 final String displayAdobeRgb,
                 final String requiredPermission,
                 final double distanceSquared) {
        super(lab, name, code, collectionName, collectionCategory, displaySRgb, displayAdobeRgb, requiredPermission);
        this.distanceSquared = distanceSquared;
    }

    /**
     * Orders ascending by distanceSquared, so a match at 4.0 sorts before one at 9.0. Equal
     * distances compare as 0 regardless of name or code.
     */
    @Override
    public int compareTo(final Match swatch) {
        if (distanceSquared < swatch.distanceSquared) {
            return -1;
        }
        if (distanceSquared > swatch.distanceSquared) {
            return +1;
        }
        return 0;
    }
}
