/*
 * ViewPager that can lock swiping and can size itself to its tallest child. While locked, its
 * touch overrides return false. With wrapping on, onMeasure measures each child at the given width
 * with no height limit and hands the largest height to the pager as an exact size.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class LockableWrapContentViewPager extends ViewPager {

    private boolean _swipingEnabled = true;
    private boolean _wrapToHeight = true;

    public LockableWrapContentViewPager(Context context) {
        super(context);
    }

    public LockableWrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setSwipingEnabled(boolean enabled) {
        _swipingEnabled = enabled;
    }

    public final void setWrapToHeightEnabled(boolean enabled) {
        _wrapToHeight = enabled;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With wrapping off, the given specs pass straight through, as in a plain ViewPager.
        if (!_wrapToHeight) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Measure children without height limit and use the tallest one as exact height
        int height = 0;
        // Each current child is measured; with no children the height is 0. For example, children
        // of 120 px and 200 px give an exact height of 200 px.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            if (h > height) height = h;
        }

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return !_swipingEnabled ? false : super.onTouchEvent(event);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        return !_swipingEnabled ? false : super.onInterceptTouchEvent(event);
    }
}
