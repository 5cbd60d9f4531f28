/*
 * Text button drawn as a label over an underline bar, both set up from XML attributes at
 * construction. Afterwards setText changes the label, and setColor gives text and bar one shared
 * colour.
 */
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

public final class UnderlineButton extends FrameLayout {

    private final TextView _lbl;
    private final View _underline;

    public UnderlineButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.view_underline_button, this, true);

        _lbl = findViewById(R.id.lbl);
        _underline = findViewById(R.id.underline);

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UnderlineButton);

        // Without a text attribute the label is explicitly cleared, replacing any text from the
        // inflated layout.
        if (ta.hasValue(R.styleable.UnderlineButton_underlineText)) {
            _lbl.setText(ta.getString(R.styleable.UnderlineButton_underlineText));
        } else {
            _lbl.setText(null);
        }
        if (ta.hasValue(R.styleable.UnderlineButton_underlineTextSize)) {
            // The dimension comes back in pixels, so PX units keep it from being scaled again.
            _lbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimension(R.styleable.UnderlineButton_underlineTextSize, 0f));
        }
        if (ta.hasValue(R.styleable.UnderlineButton_underlineColor)) {
            setColor(ta.getColor(R.styleable.UnderlineButton_underlineColor, 0));
        }
        if (ta.hasValue(R.styleable.UnderlineButton_underlineVisible)) {
            // The underline keeps the layout's visibility unless this attribute is given; the
            // default true is never used.
            _underline.setVisibility(ta.getBoolean(R.styleable.UnderlineButton_underlineVisible, true) ? VISIBLE : GONE);
        }

        ta.recycle();
    }

    public final void setText(String text) {
        _lbl.setText(text);
    }

    public final void setColor(@ColorInt int color) {
        // Text and bar get the same colour, so this setter keeps them matching.
        _lbl.setTextColor(color);
        _underline.setBackgroundColor(color);
    }
}
