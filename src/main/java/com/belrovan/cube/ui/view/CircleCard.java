/*
 * Card view drawn as a circle, with an optional centered and tinted icon created lazily from XML
 * attributes or setIcon. setVisible shows or hides the card by fading and scaling it together,
 * either animated, instantly, or after a delay. onSizeChanged keeps the corner radius at half the
 * shorter side.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.belrovan.cube.R;

public final class CircleCard extends CardView {
    /**
     * Length in milliseconds of the fade and scale animation.
     */
    private static final int ANI_DURATION = 200;

    private TintImageView _icon;
    private int _iconPadding = 0;
    private int _tint = 0;


    public CircleCard(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        // Padding and tint are read before the icon, so that setIcon, which creates the icon view
        // on first use, applies them to it.
        final TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.CircleCard);
        if (a.hasValue(R.styleable.CircleCard_circleIconPadding)) {
            _iconPadding = a.getDimensionPixelSize(R.styleable.CircleCard_circleIconPadding, 0);
        }
        if (a.hasValue(R.styleable.CircleCard_circleTint)) {
            _tint = a.getColor(R.styleable.CircleCard_circleTint, 0);
        }
        if (a.hasValue(R.styleable.CircleCard_circleIcon)) {
            setIcon(a.getResourceId(R.styleable.CircleCard_circleIcon, 0));
        }
        a.recycle();
    }


    public final void setVisible(final boolean visible, final boolean animated) {
        // Clickable and enabled change at once, even while the fade runs, so a card that is hiding
        // ignores taps during its animation.
        setClickable(visible);
        setEnabled(visible);

        // The same 0 or 1 value drives alpha and both scales, so a hidden card is both transparent
        // and shrunk to nothing.
        final float scale = visible ? 1f : 0f;
        if (animated) {
            animate()
                    .alpha(scale).scaleX(scale).scaleY(scale)
                    .setDuration(ANI_DURATION);
        } else {
            setAlpha(scale);
            setScaleX(scale);
            setScaleY(scale);
        }
    }

    public final void setVisible(final boolean visible, final int delayMillis) {
        // The delayed form always animates once the delay has passed.
        postDelayed(new Runnable() {
            @Override public void run() {
                setVisible(visible, true);
            }
        }, delayMillis);
    }


    // Icon
    public final ImageView icon() {
        return _icon;
    }

    public final void setIcon(int iconResource) {
        // The icon view is built only once, centered in the card; later calls only swap its image.
        if (_icon == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);

            _icon = new TintImageView(getContext());
            setIconPadding(_iconPadding);
            _icon.tint(_tint);
            addView(_icon, params);
        }

        _icon.setImageResource(iconResource);
    }

    private void setIconPadding(int padding) {
        _iconPadding = padding;
        if (_icon != null) {
            _icon.setPadding(padding, padding, padding, padding);
        }
    }


    // Override
    @Override protected final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Below Lollipop the radius is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        if (w <= 0) return;

        // An 80 by 80 view gets radius 40, a full circle; a 120 by 80 view also gets 40 and
        // becomes a rounded pill.
        int diameter = Math.min(w, h);
        setRadius(diameter / 2f);
    }
}
