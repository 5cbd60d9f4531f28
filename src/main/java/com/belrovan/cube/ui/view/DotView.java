/*
 * Draws a filled circle centred in the view and, once a stroke colour is set, an outline on top.
 * Both use one shared Paint whose style and colour are switched for each pass. The setters store
 * the colour and call postInvalidate, which may be called off the UI thread. Touch highlighting is
 * opt-in: enableTouchHighlight makes the view its own touch listener, and that listener darkens
 * the paint while the dot is pressed.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrovan.cube.R;

public final class DotView extends View implements View.OnTouchListener {
    private final Paint _paint = new Paint();
    private int _fill;
    private int _stroke;
    private boolean _hasStroke;

    /**
     * Circular dot with an optional outline, drawn from the fill, stroke colour and stroke width
     * attributes.
     */
    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);

        _paint.setAntiAlias(true);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotView);
        if (a.hasValue(R.styleable.DotView_dotFill))
        { setFill(a.getColor(R.styleable.DotView_dotFill, 0)); }
        if (a.hasValue(R.styleable.DotView_dotStroke))
        { setStroke(a.getColor(R.styleable.DotView_dotStroke, 0)); }
        // The width defaults to 0, which draws a hairline outline when a stroke colour is set; the
        // width is also subtracted from the fill radius in onDraw.
        _paint.setStrokeWidth(a.getDimensionPixelSize(R.styleable.DotView_dotStrokeWidth, 0));
        a.recycle();
    }

    public final void enableTouchHighlight() {
        setOnTouchListener(this);
    }

    private float diameter() {
        // Uses the smaller padded side, so a non-square view still gets a round dot; for example,
        // 60x40 with no padding gives 40.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
    }

    public final void setFill(int clr) {
        _fill = clr;
        postInvalidate();
    }

    public final void setStroke(int clr) {
        _stroke = clr;
        // _hasStroke is never reset in this class, so the outline stays once set.
        _hasStroke = true;
        postInvalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        _paint.setColor(_fill);
        _paint.setStyle(Paint.Style.FILL);
        // The stroke width is subtracted so that the outline, which is centred on the circle's
        // edge, stays inside the bounds: a 40 px diameter with a 4 px stroke gives radius 18,
        // whose outer edge reaches 20. The fill uses the same radius.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (diameter() - _paint.getStrokeWidth()) / 2f, _paint);

        if (_hasStroke)
        {
            _paint.setColor(_stroke);
            _paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (diameter() - _paint.getStrokeWidth()) / 2f, _paint);
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent ev) {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Alpha 64 of 255 is about 25% black; SRC_ATOP lays it only over the dot's own
                // pixels, darkening the dot while it is pressed.
                int clr = Color.argb(64, 0, 0, 0);
                _paint.setColorFilter(new PorterDuffColorFilter(clr, PorterDuff.Mode.SRC_ATOP));
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _paint.setColorFilter(null);
                postInvalidate();
                break;
        }
        // Returning true for every event consumes the DOWN, so the later UP or CANCEL that clears
        // the highlight is also delivered here.
        return true;
    }
}
