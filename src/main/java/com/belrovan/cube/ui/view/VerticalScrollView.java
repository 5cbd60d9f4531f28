/*
 * Scroll view that reports each scroll change to one optional listener, passing the new top offset
 * and a direction.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A {@link ScrollView} with support for vertical scroll events.
 */
public final class VerticalScrollView extends ScrollView {

    private OnScrollListener _listener;

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setOnScrollListener(OnScrollListener listener) {
        _listener = listener;
    }

    @Override
    protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (_listener != null) {
            // A larger top offset, such as 120 to 150, is reported as Down. Any other change is
            // reported as Up, including an unchanged top when only the horizontal offset moved.
            final Direction d = t > oldt ? Direction.Down : Direction.Up;
            _listener.onScroll(t, d);
        }
    }

    public interface OnScrollListener {
        void onScroll(int y, Direction direction);
    }

    public enum Direction {
        Up, Down
    }
}
