/*
 * Static helpers that read this app's own package info and put text on the clipboard.
 */
package com.belrovan.cube.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppUtils {

    private AppUtils() {
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text also serves as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // The app's own package is installed while it runs, so NameNotFoundException is
            // wrapped in an unchecked exception instead of being passed on to callers.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
