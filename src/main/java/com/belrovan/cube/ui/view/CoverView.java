/*
 * Inflates view_cover into itself and looks up its four child views once. It then applies each
 * styled attribute in a single pass inside the constructor, and the class has no setters to change
 * the cover later. Absent attributes are handled in two ways: the image and colour keep whatever
 * the layout defines, while the title and subtitle are cleared.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrovan.cube.R;

/**
 * Cover header built from view_cover, with colour, image, title, subtitle and top padding taken
 * from the CoverView attributes.
 */
public final class CoverView extends FrameLayout {
    private final ImageView _img;
    private final TextView _lblTitle;
    private final TextView _lblSubtitle;
    private final View _viewUnderline;

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_cover, this, true);

        _img = findViewById(R.id.img);
        _lblTitle = findViewById(R.id.lblTitle);
        _lblSubtitle = findViewById(R.id.lblSubtitle);
        _viewUnderline = findViewById(R.id.viewUnderline);

        // Every value below is read only after a hasValue check, so the 0 defaults passed to
        // getColor and getDimensionPixelSize never take effect.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
        if (a.hasValue(R.styleable.CoverView_coverImage))
        {
            _img.setImageDrawable(a.getDrawable(R.styleable.CoverView_coverImage));
        }
        if (a.hasValue(R.styleable.CoverView_coverColor))
        {
            // One colour drives both labels and the underline, so the three always match.
            int clr = a.getColor(R.styleable.CoverView_coverColor, 0);

            _lblTitle.setTextColor(clr);
            _lblSubtitle.setTextColor(clr);
            _viewUnderline.setBackgroundColor(clr);
        }
        if (a.hasValue(R.styleable.CoverView_coverTitle))
        {
            _lblTitle.setText(a.getString(R.styleable.CoverView_coverTitle));
        }
        else
        {
            // Cleared explicitly so that any text set in the layout is removed when the attribute
            // is absent; the subtitle is handled the same way.
            _lblTitle.setText(null);
        }
        if (a.hasValue(R.styleable.CoverView_coverSubtitle))
        {
            _lblSubtitle.setText(a.getString(R.styleable.CoverView_coverSubtitle));
        }
        else
        {
            _lblSubtitle.setText(null);
        }
        if (a.hasValue(R.styleable.CoverView_coverTopPadding))
        {
            // Only the top inset is set; left, right and bottom become 0, replacing any padding
            // given in XML.
            setPadding(0, a.getDimensionPixelSize(R.styleable.CoverView_coverTopPadding, 0), 0, 0);
        }
        // The TypedArray is a pooled object and must be recycled once all values are read.
        a.recycle();
    }
}
