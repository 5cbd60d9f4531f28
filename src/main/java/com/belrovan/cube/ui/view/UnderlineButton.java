package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.belrovan.cube.R;

/**
 * Text label over an underline that always shares the label's color.
 */
public final class UnderlineButton extends FrameLayout {

    private final TextView _lbl;
    private final View _underline;

    public UnderlineButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.view_underline_button, this, true);

        _lbl = findViewById(R.id.lbl);
        _underline = findViewById(R.id.underline);

        // 0: color, 1: text, 2: text size, 3: underline shown
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UnderlineButton);

        // Without a text attribute the label is cleared instead of keeping any text from the
        // layout.
        if (ta.hasValue(1)) {
            _lbl.setText(ta.getString(1));
        } else {
            _lbl.setText(null);
        }
        if (ta.hasValue(2)) {
            // The size is read in pixels and applied unscaled.
            _lbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimension(2, 0f));
        }
        if (ta.hasValue(0)) {
            setColor(ta.getColor(0, 0));
        }
        if (ta.hasValue(3)) {
            // Visibility only changes when the attribute is present. Otherwise the layout's own
            // setting stays.
            _underline.setVisibility(ta.getBoolean(3, true) ? VISIBLE : GONE);
        }

        ta.recycle();
    }

    public final void setText(String text) {
        _lbl.setText(text);
    }

    public final void setColor(@ColorInt int color) {
        _lbl.setTextColor(color);
        _underline.setBackgroundColor(color);
    }
}
