/*
 * Image view with helpers that colour its image through a colour filter, from either a colour
 * value or a colour resource, and that remove the filter again.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

public class TintImageView extends AppCompatImageView {
    public TintImageView(Context context) {
        super(context);
    }

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void tint(@ColorInt int color) {
        setColorFilter(color);
    }

    public final void tintWithRes(@ColorRes int colorRes) {
        // Resolves the resource against the view's context before applying it.
        setColorFilter(ContextCompat.getColor(getContext(), colorRes));
    }

    public final void clearTint() {
        clearColorFilter();
    }
}
