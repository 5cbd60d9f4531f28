/*
 * Inflates view_divider in either constructor and, when built from XML, copies the standard
 * android:text attribute into its label.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrovan.cube.R;

public final class DividerView extends FrameLayout {
    private TextView _lbl;

    public DividerView(Context context) {
        super(context);

        initialize();
    }

    public DividerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();

        // A one-entry attribute array, so index 0 is android:text; without that attribute the
        // label keeps the layout's text.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        if (a.hasValue(0)) _lbl.setText(a.getString(0));
        a.recycle();
    }

    private void initialize() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_divider, this, true);

        _lbl = findViewById(R.id.lbl);
    }
}
