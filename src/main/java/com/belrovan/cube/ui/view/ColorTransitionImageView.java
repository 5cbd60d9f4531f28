/*
 * Image view that changes its background color by drawing a circle of the new color, which grows
 * from a random point up to 1.5 times the height and then makes that color the background. Without
 * animation, the circle starts at full size and the switch happens on the next draw.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belrovan.cube.util.MathUtils;

public final class ColorTransitionImageView extends ImageView {
    private static final int DURATION = 250;
    private static final int TICK_RATE = 17;

    private Paint _paint = new Paint();
    private float _radius;
    private float _x, _y;

    public ColorTransitionImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setWillNotDraw(false);

        _paint.setAntiAlias(true);
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(0);
    }

    private float maxRadius() {
        return getHeight() * 1.5f;
    }

    public final void setColor(int color, boolean animated) {
        if (animated) {
            // The old color becomes the background so it stays visible around the growing circle.
            setBackgroundColor(_paint.getColor());
            _x = MathUtils.rand(0, getWidth());
            _y = MathUtils.rand(0, getHeight());
            _radius = 0f;
        } else {
            _radius = maxRadius();
        }

        _paint.setColor(color);
        postInvalidateOnAnimation();
    }

    @Override protected final void onDraw(Canvas c) {
        c.drawCircle(_x, _y, _radius, _paint);
        super.onDraw(c);

        if (_radius < maxRadius()) {
            // Each frame adds height / (250 / 17) to the radius; at height 200 that is 13.6 px, so
            // reaching radius 300 takes 23 frames.
            _radius += getHeight() / (DURATION / (float)TICK_RATE);
            postInvalidateOnAnimation();
        } else {
            // Once the circle is full size, the background takes the new color and no further
            // frames are requested.
            setBackgroundColor(_paint.getColor());
        }
    }
}
