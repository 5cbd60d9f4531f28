package com.belrovan.cube.util;

public final class TextUtils {

    private TextUtils() {
    }

    /**
     * Trims the ends and folds each run of inner white space into one space; null stays null.
     */
    public static String trimSpaces(String text) {
        return text == null ? null : text.trim().replaceAll("\\s+", " ");
    }
}
