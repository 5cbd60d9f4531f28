/*
 * ViewPager whose swipe paging can be switched off. While the flag is false, both touch handlers
 * return false, so the pager neither intercepts nor consumes touches and they reach its children
 * as usual.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public final class LockableViewPager extends ViewPager {

    /**
     * Starts true in both constructors, so a new pager swipes normally.
     */
    private boolean _swipingEnabled;

    public LockableViewPager(Context context) {
        super(context);
        _swipingEnabled = true;
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        _swipingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !_swipingEnabled ? false : super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !_swipingEnabled ? false : super.onInterceptTouchEvent(event);
    }

    public void setSwipingEnabled(boolean enable) {
        _swipingEnabled = enable;
    }
}
