/*
 * Draws a battery outline whose lower part is filled in proportion to a percentage, with a
 * centered "?" when the percentage is negative. onSizeChanged builds the outline Path from the
 * current size and measures the symbol, and onDraw then reuses both. One Paint is shared by all
 * draw steps, so each step sets its own color and style before drawing. The fill is drawn first,
 * then the border stroke over it, then the symbol on top.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.belrovan.cube.R;
import com.belrovan.cube.util.MathUtils;

public final class BatteryView extends View {

	private static final String UNKNOWN_SYMBOL = "?";

	private final int _colBorder;
	private final int _colBatteryHigh;
	private final int _colBatteryLow;
	private final float _borderWidth;
	private final Paint _paint = new Paint();
	private final Rect _textBounds = new Rect();
	/**
	 * Negative means unknown; it stays -1 until setPercent is called.
	 */
	private int _percent = -1;

	private Path _path;

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Clears the will-not-draw flag so the framework runs onDraw for this view.
		setWillNotDraw(false);

		_paint.setAntiAlias(true);
		_paint.setTextAlign(Paint.Align.CENTER);
		_paint.setTextSize(MathUtils.dpToPx(context, 10.0F));

		_colBorder = ContextCompat.getColor(context, R.color.battery_border);
		_colBatteryHigh = ContextCompat.getColor(context, R.color.battery_high);
		_colBatteryLow = ContextCompat.getColor(context, R.color.battery_low);
		_borderWidth = getResources().getDimensionPixelOffset(R.dimen.battery_border_width);
	}

	/**
	 * Insets the outline by half the stroke width on every side, so the border stroke drawn along
	 * the path stays inside the view.
	 */
	private Path createBatteryPath() {
		return createBatteryPath(
			_borderWidth/2,
			_borderWidth/2,
			getWidth()-(_borderWidth/2),
			getHeight()-(_borderWidth/2));
	}

	// right and bottom are absolute coordinates, not sizes
	private Path createBatteryPath(float offsetX, float offsetY, float right, float bottom) {
		// Corner radius scales with height and the connector tab spans right/3. For example, right
		// 98, bottom 198 and offsetY 2 give radius 9.9 and connectorWidth ((98-19.8)-32.67)/2 ≈
		// 22.77. The tab then runs from x ≈ 32.67 to 65.33, and the body top is y1 = 13.2+2 =
		// 15.2.
		float arcRadius = bottom / 20;
		float arcDiameter = arcRadius * 2;
		float connectorWidth = (((right - arcDiameter) - (right / 3)) / 2);
		float connectorX1 = arcRadius + connectorWidth;
		float connectorX2 = (right - arcRadius) - connectorWidth;
		float y1 = (bottom / 15) + offsetY;

		Path p = new Path();
		// Traces clockwise from just right of the top-left corner: over the tab, down the right
		// side, along the bottom, then up the left, with each corner a quarter arc; the last arc
		// ends back at this start point.
		p.moveTo(offsetX + arcRadius, y1);

		p.lineTo(connectorX1, y1);
		p.lineTo(connectorX1, offsetY);
		p.lineTo(connectorX2, offsetY);
		p.lineTo(connectorX2, y1);

		p.lineTo(right - arcRadius, y1);
		p.arcTo(
			new RectF(
				right - arcDiameter,
				y1,
				right,
				y1 + arcDiameter),
			-90,
			90);

		p.lineTo(right, bottom - arcRadius);
		p.arcTo(
			new RectF(
				right - arcDiameter,
				bottom - arcDiameter,
				right,
				bottom),
			0,
			90);

		p.lineTo(offsetX + arcRadius, bottom);
		p.arcTo(
			new RectF(
				offsetX,
				bottom - arcDiameter,
				arcDiameter + offsetX,
				bottom),
			90,
			90);

		p.lineTo(offsetX, arcRadius + y1);
		p.arcTo(
			new RectF(
				offsetX,
				y1,
				arcDiameter + offsetX,
				y1 + arcDiameter),
			180,
			90);
		return p;
	}

	public final void setPercent(int percent) {
		_percent = percent;
		// postInvalidate schedules a redraw and may be called from a thread other than the UI
		// thread.
		postInvalidate();
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The path depends on getWidth and getHeight, so it is rebuilt whenever the size changes;
		// onDraw needs it to be non-null.
		_path = createBatteryPath();

		// Measured here because the text size never changes; drawUnknownSymbol uses these bounds
		// to center the glyph vertically.
		_paint.getTextBounds(UNKNOWN_SYMBOL, 0, UNKNOWN_SYMBOL.length(), _textBounds);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		drawFill(canvas);
		drawBorder(canvas);
		if (_percent < 0)
			drawUnknownSymbol(canvas);
	}

	private void drawFill(Canvas canvas) {
		// Below 30 percent the fill uses the low color; at 30 and above it uses the high color.
		_paint.setColor(_percent >= 30 ? _colBatteryHigh : _colBatteryLow);
		_paint.setStyle(Paint.Style.FILL);

		// This is the fraction of the height left empty. 75 gives 0.25, so the clip starts a
		// quarter of the way down; -1 gives 1.01, which clips below the view and fills nothing.
		float p = 1 - (_percent / (float)100);

		canvas.save();
		canvas.clipRect(0, getHeight() * p, getWidth(), getHeight());
		canvas.drawPath(_path, _paint);
		canvas.restore();
	}

	private void drawBorder(Canvas canvas) {
		_paint.setColor(_colBorder);
		_paint.setStrokeWidth(_borderWidth);
		_paint.setStyle(Paint.Style.STROKE);

		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		canvas.drawPath(_path, _paint);
		canvas.restore();
	}

	private void drawUnknownSymbol(Canvas canvas) {
		_paint.setColor(_colBorder);
		_paint.setStyle(Paint.Style.FILL);
		// exactCenterY is negative because it lies above the baseline, so subtracting it moves the
		// baseline down until the glyph's middle sits at the view's middle.
		canvas.drawText(UNKNOWN_SYMBOL, getWidth()/(float)2, getHeight()/(float)2 - _textBounds.exactCenterY(), _paint);
	}

}
