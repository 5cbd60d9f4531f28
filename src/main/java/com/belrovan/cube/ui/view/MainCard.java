/*
 * Card that shows an image, an optional icon, a title, a subtitle and a badge for multiple items,
 * built by inflating a card layout into this frame. The attribute constructor fills these from
 * XML, while the one-argument constructor keeps the layout's own defaults. The setters change them
 * afterwards, and clicks go to the inner card.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belrovan.cube.R;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class MainCard extends FrameLayout {

    private CardView _card;
    private ImageView _img;
    private CircleCard _icon;
    private TextView _lblTitle;
    private TextView _lblSubtitle;
    private ImageView _imgMultiple;

    public MainCard(Context context) {
        super(context);
        init();
    }

    public MainCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        // The multiple badge defaults to hidden.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MainCard);
        // Each attribute is applied only when present, with three exceptions: title and subtitle
        // are cleared when absent, and the badge is always set.
        if (attributes.hasValue(R.styleable.MainCard_mainImage))
            _img.setImageDrawable(attributes.getDrawable(R.styleable.MainCard_mainImage));
        if (attributes.hasValue(R.styleable.MainCard_mainIcon)) {
            // Setting an icon also makes it visible. Without the attribute, its visibility stays
            // as inflated.
            _icon.setIcon(attributes.getResourceId(R.styleable.MainCard_mainIcon, 0));
            _icon.setVisibility(VISIBLE);
        }
        if (attributes.hasValue(R.styleable.MainCard_mainBackground))
            _img.setBackgroundColor(attributes.getColor(R.styleable.MainCard_mainBackground, 0));
        if (attributes.hasValue(R.styleable.MainCard_mainTitle))
            _lblTitle.setText(attributes.getString(R.styleable.MainCard_mainTitle));
        else
            _lblTitle.setText(null);
        if (attributes.hasValue(R.styleable.MainCard_mainSubtitle))
            _lblSubtitle.setText(attributes.getString(R.styleable.MainCard_mainSubtitle));
        else
            _lblSubtitle.setText(null);
        _imgMultiple.setVisibility(attributes.getBoolean(R.styleable.MainCard_mainMultiple, false) ? VISIBLE : GONE);
        // Recycling hands the TypedArray back, so no attribute can be read after this.
        attributes.recycle();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.card_main, this, true);
        _card = findViewById(R.id.card);
        _img = findViewById(R.id.img);
        _icon = findViewById(R.id.icon);
        _lblTitle = findViewById(R.id.lblTitle);
        _lblSubtitle = findViewById(R.id.lblSubtitle);
        _imgMultiple = findViewById(R.id.imgMultiple);
    }

    /* PUBLIC METHODS **********************************/
    // ------------------------------------------------

    public final void setIcon(int iconID) {
        _icon.setIcon(iconID);
        _icon.setVisibility(VISIBLE);
    }

    public final void setImage(int imgID) {
        _img.setImageResource(imgID);
    }

    public final void setImgBackgroundColor(int backgroundColor) {
        _img.setBackgroundColor(backgroundColor);
    }

    // Passing null as the subtitle clears any subtitle set before.
    public final void setText(String title) {
        setText(title, null);
    }

    public final void setText(String title, String subtitle) {
        _lblTitle.setText(title);
        _lblSubtitle.setText(subtitle);
    }

    public final void setMultipleVisible(boolean visible) {
        _imgMultiple.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public final void setOnClickListener(OnClickListener listener) {
        _card.setOnClickListener(listener);
    }
}
