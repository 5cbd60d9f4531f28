package com.belrovan.cube.ui;

import static org.junit.Assert.assertArrayEquals;

import com.belrovan.cube.R;

import org.junit.Test;

/**
 * The custom views read their attributes by hard-coded index (for example CircleCard reads the
 * icon at 0, its padding at 1 and the tint at 2), so each styleable must list its attrs in exactly
 * that order. aapt orders a styleable by attr id, which follows the order the attrs are first
 * declared in values/attrs.xml.
 */
public class StyleableOrderTest {

    @Test
    public void indexReadStyleablesKeepTheirOrder() {
        assertArrayEquals(new int[] { R.attr.circleIcon, R.attr.circleIconPadding, R.attr.circleTint },
                R.styleable.CircleCard);
        assertArrayEquals(new int[] { R.attr.toolbarShowSearch, R.attr.toolbarSubtitle, R.attr.toolbarTitle },
                R.styleable.LargeToolbar);
        assertArrayEquals(new int[] { R.attr.pillFill, R.attr.pillRadius }, R.styleable.PillView);
        assertArrayEquals(new int[] { R.attr.pillFill, R.attr.tagText, R.attr.tagTextAllCaps,
                R.attr.tagTextColor, R.attr.tagTextSize }, R.styleable.TagView);
        assertArrayEquals(new int[] { R.attr.underlineColor, R.attr.underlineText, R.attr.underlineTextSize,
                R.attr.underlineVisible }, R.styleable.UnderlineButton);
        assertArrayEquals(new int[] { R.attr.mainBackground, R.attr.mainIcon, R.attr.mainImage,
                R.attr.mainMultiple, R.attr.mainSubtitle, R.attr.mainTitle }, R.styleable.MainCard);
        assertArrayEquals(new int[] { R.attr.coverColor, R.attr.coverImage, R.attr.coverSubtitle,
                R.attr.coverTitle, R.attr.coverTopPadding }, R.styleable.CoverView);
        assertArrayEquals(new int[] { R.attr.dotFill, R.attr.dotStroke, R.attr.dotStrokeWidth },
                R.styleable.DotView);
        assertArrayEquals(new int[] { R.attr.arrowTint }, R.styleable.ArrowView);
    }
}
