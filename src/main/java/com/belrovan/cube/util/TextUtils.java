package com.belrovan.cube.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.joda.time.DateTime;

public final class TextUtils {

    private static final String HIGHLIGHT_MARK = "*";
    private static final String DATE_PATTERN = "MMMM d, yyyy";

    private TextUtils() {
    }

    /**
     * Trims the ends and folds each run of inner white space into one space; null stays null.
     */
    public static String trimSpaces(String text) {
        return text == null ? null : text.trim().replaceAll("\\s+", " ");
    }

    /**
     * Shows the parts of the text between pairs of '*' marks highlighted, without the marks: bold,
     * or italic when bold is false. E.g. "Renews on *May 1, 2030*".
     */
    public static CharSequence highlight(String text, boolean bold) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String[] parts = text.split("\\" + HIGHLIGHT_MARK, -1);
        for (int i = 0; i < parts.length; i++) {
            int start = builder.length();
            builder.append(parts[i]);
            // Odd parts lie between an opening and a closing mark
            if (i % 2 == 1)
                builder.setSpan(new StyleSpan(bold ? Typeface.BOLD : Typeface.ITALIC), start, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static CharSequence highlight(String text) {
        return highlight(text, false);
    }

    /**
     * The date in the device's time zone, e.g. "May 1, 2030".
     */
    public static String getFormattedDate(DateTime date) {
        return DateUtils.getDateString(date, DATE_PATTERN);
    }
}
