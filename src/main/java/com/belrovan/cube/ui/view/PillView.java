/*
 * Frame that paints a filled rounded rectangle behind its children. The fill color and corner
 * radius come from XML or from the setters.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.belrovan.cube.R;

public class PillView extends FrameLayout {

    private int _fill;
    /**
     * -1 means use half the height, which rounds the short ends into a full pill.
     */
    private int _cornerRadius = -1;

    private final Paint _paint = new Paint();

    public PillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed so that onDraw runs for this layout.
        setWillNotDraw(false);

        _paint.setAntiAlias(true);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PillView);
        if (a.hasValue(R.styleable.PillView_pillFill))
            setFill(a.getColor(R.styleable.PillView_pillFill, 0));
        if (a.hasValue(R.styleable.PillView_pillRadius))
            _cornerRadius = a.getDimensionPixelSize(R.styleable.PillView_pillRadius, -1);
        a.recycle();
    }

    public final void setFill(int color) {
        _fill = color;
        postInvalidate();
    }

    public final void setCornerRadius(int radius) {
        _cornerRadius = radius;
        postInvalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        _paint.setColor(_fill);
        _paint.setStyle(Paint.Style.FILL);

        final RectF rectF = new RectF(0, 0, getWidth(), getHeight());
        // On the first draw with -1, half the height is stored as the radius, and later draws
        // reuse it. For a view 40 px high that radius is 20.
        if (_cornerRadius == -1) _cornerRadius = getHeight() / 2;
        canvas.drawRoundRect(rectF, _cornerRadius, _cornerRadius, _paint);
    }
}
