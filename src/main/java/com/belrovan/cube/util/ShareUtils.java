package com.belrovan.cube.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belrovan.cube.R;
import com.belrovan.cube.color.ColorManager;
import com.belrovan.cube.color.RGB;
import com.belrovan.cube.data.swatch.OfficialSwatch;
import com.belrovan.cube.data.swatch.Swatch;

public final class ShareUtils {

    private ShareUtils() {
    }

    /**
     * Sends the file at the content uri as an attachment; subject and text are optional. Returns
     * false, starting nothing, when no app takes it.
     */
    public static boolean shareEmailAttachment(Context context, String subject, String text, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/csv");
        if (subject != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null)
            intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (intent.resolveActivity(context.getPackageManager()) == null)
            return false;
        start(context, intent);
        return true;
    }

    /**
     * Offers plain text to any app that takes it, under a chooser titled with titleRes.
     */
    public static void shareText(Context context, int titleRes, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, Intent.createChooser(intent, context.getString(titleRes)));
    }

    /**
     * Shares a swatch's title, code and values as text, RGB in the profile chosen in settings. As
     * on the colour screen, a Pantone swatch's Lab values are left out.
     */
    public static void shareSwatch(Context context, Swatch swatch) {
        RGB rgb = ColorManager.get(context).getRGB(swatch);
        StringBuilder text = new StringBuilder(swatch.displayTitle());
        if (swatch.displaySubtitle() != null && !swatch.displaySubtitle().isEmpty())
            text.append('\n').append(swatch.displaySubtitle());
        text.append("\nRGB: ").append(rgb.toFormatString());
        text.append("\nHEX: ").append(rgb.toHexString());
        if (!(swatch instanceof OfficialSwatch && ((OfficialSwatch) swatch).isPantone()))
            text.append("\nLAB: ").append(swatch.lab.toFormatString());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, swatch.displayTitle());
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        start(context, Intent.createChooser(intent, context.getString(R.string.share_swatch)));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
