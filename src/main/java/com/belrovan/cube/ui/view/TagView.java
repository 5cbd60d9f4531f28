/*
 * Pill-shaped label that extends PillView and inflates a single text view into itself. It applies
 * optional XML attributes for fill, caps, text, text colour and text size. Afterwards its text can
 * be changed by string or by string resource.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.belrovan.cube.R;

public class TagView extends PillView {

    private TextView _textView;

    public TagView(Context context) {
        // Passes null attributes, the form SubscriptionCardItem uses when it builds a tag in code.
        this(context, null);
    }

    public TagView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        final View rootLayout = LayoutInflater.from(context).inflate(R.layout.item_tag, this, true);

        _textView = rootLayout.findViewById(R.id.tv_tagText);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TagView);
        // Each attribute is applied only when present; otherwise the inflated layout's setting
        // stays.
        if (ta.hasValue(R.styleable.TagView_pillFill)) {
            setFill(ta.getColor(R.styleable.TagView_pillFill, 0));
        }
        if (ta.hasValue(R.styleable.TagView_tagTextAllCaps)) {
            _textView.setAllCaps(ta.getBoolean(R.styleable.TagView_tagTextAllCaps, false));
        }
        if (ta.hasValue(R.styleable.TagView_tagText)) {
            setText(ta.getString(R.styleable.TagView_tagText));
        }
        if (ta.hasValue(R.styleable.TagView_tagTextColor)) {
            _textView.setTextColor(ta.getColor(R.styleable.TagView_tagTextColor, 0));
        }
        if (ta.hasValue(R.styleable.TagView_tagTextSize)) {
            // getDimension already returns pixels, so PX units keep the size from being scaled
            // twice. The fallback of 14 is never reached because hasValue was checked first.
            _textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimension(R.styleable.TagView_tagTextSize, 14));
        }
        ta.recycle();
    }

    public void setText(String text) {
        _textView.setText(text);
    }

    public void setText(@StringRes int resId) {
        _textView.setText(resId);
    }
}
