/*
 * Adjusts an app bar's handling of flings from a nested scrolling view. The fling's vertical sign
 * is forced to match the direction of the latest pre-scroll. For an upward fling on a
 * RecyclerView, consumed is set from whether the first shown child is past position 3.
 * onNestedPreScroll must run before onNestedFling so that _isPositive holds the latest direction.
 */
package com.belrovan.cube.ui.activity.capturedcolors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public final class FlingBehavior extends AppBarLayout.Behavior {
    private static final int TOP_CHILD_FLING_THRESHOLD = 3;
    private boolean _isPositive;

    public FlingBehavior() {
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        // If the last pre-scroll had dy -10 (_isPositive false), a velocityY of 500 becomes -500.
        if ((velocityY > 0 && !_isPositive) || (velocityY < 0 && _isPositive)) {
            velocityY = velocityY * -1;
        }

        if (target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            final View firstChild = recyclerView.getChildAt(0);
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            // The incoming consumed value is overwritten: a first child at adapter position 5
            // gives true, and one at position 2 gives false.
            consumed = childAdapterPosition > TOP_CHILD_FLING_THRESHOLD;
        }

        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // The direction is recorded after the base call, and a dy of 0 counts as not positive.
        _isPositive = dy > 0;
    }
}
