/*
 * Draws one dot per page in a row. The current page's dot is larger and darker, and the next
 * page's dot grows as the scroll offset rises, so a swipe blends smoothly between them.
 * setViewPager feeds scroll positions into setIndex, which stores the index and offset and
 * redraws.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public final class PageIndicator extends View {

    private static final int SELECTED_ALPHA = 160;
    private static final int UNSELECTED_ALPHA = 32;

    private int _count = 0;
    private int _index = 0;
    private float _offset = 0;

    private final Paint _paint;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        _paint = new Paint();
        _paint.setAntiAlias(true);
        _paint.setColor(Color.BLACK);
        _paint.setStyle(Paint.Style.FILL);
    }

    public final void setCount(int count) {
        _count = count;
        requestLayout();
    }

    public final void setIndex(int index) {
        setIndex(index, 0);
    }

    public final void setIndex(int index, float offset) {
        _index = index;
        _offset = offset;
        postInvalidate();
    }

    public final void setViewPager(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                setIndex(position, positionOffset);
            }
        });
        // The pager's adapter must be set before this call, because its page count is read here
        // once.
        setCount(viewPager.getAdapter().getCount());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            // Without an exact width, each dot takes 5/3 of the height. For 4 dots at 30 px high
            // that is 4*30*5/3 = 200 px; one dot or none gives a square.
            final int width = (_count > 1) ? _count * height * 5 / 3 : height;
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        for (int pos = 0; pos < _count; pos++) {
            _paint.setAlpha(getAlpha(pos));

            final float radius = getHeight() / 2f;
            final float dotRadius = getRadius(pos);
            final float span = getWidth() - radius * 2;
            // Dot centers run from one radius in from the left edge to one radius in from the
            // right. At 200x30 with 4 dots the step is 170/3, about 56.7, so the centers fall near
            // 15, 71.7, 128.3 and 185.
            final float step = _count > 1 ? span / (_count - 1) : 0;

            canvas.drawCircle(radius + step * pos, radius, dotRadius, _paint);
        }
    }

    private float getRadius(int pos) {
        final float radiusUnselected = getHeight() / 3f;
        final float radiusSelected = getHeight() / 2f;
        // As the offset goes from 0 to 1, the selected dot shrinks from half to a third of the
        // height while the next dot grows. At height 30 and offset 0.25 the radii are 13.75 and
        // 11.25.
        if (pos == _index)
            return radiusUnselected + (radiusSelected - radiusUnselected) * (1 - _offset);
        else if (pos == _index + 1)
            return radiusUnselected + (radiusSelected - radiusUnselected) * _offset;
        else
            return radiusUnselected;
    }

    private int getAlpha(int pos) {
        // Alpha blends between 160 and 32 the same way. At offset 0.25 the current dot gets 128
        // and the next dot gets 64.
        if (pos == _index)
            return (int) ((SELECTED_ALPHA - UNSELECTED_ALPHA) * (1 - _offset)) + UNSELECTED_ALPHA;
        else if (pos == _index + 1)
            return (int) ((SELECTED_ALPHA - UNSELECTED_ALPHA) * _offset) + UNSELECTED_ALPHA;
        else
            return UNSELECTED_ALPHA;
    }
}
