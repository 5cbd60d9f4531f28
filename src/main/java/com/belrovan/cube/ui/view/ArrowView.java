/*
 * An image view with a right-pointing chevron. It is tinted from the arrowTint attribute or with
 * divider_2, and setDirection rotates it to point right, up or down, with or without animation.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.belrovan.cube.R;

public class ArrowView extends TintImageView {

    public ArrowView(Context context) {
        this(context, null);
    }

    public ArrowView(Context context, AttributeSet attr) {
        super(context, attr);

        setImageResource(R.drawable.ic_chevron_right);

        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.ArrowView);

        // Without an arrowTint the arrow is tinted divider_2.
        if (typedArray.hasValue(R.styleable.ArrowView_arrowTint)) {
            // The 0 default is never used, because hasValue has just confirmed the attribute is
            // set.
            int tint = typedArray.getColor(R.styleable.ArrowView_arrowTint, 0);
            tint(tint);
        } else {
            tintWithRes(R.color.divider_2);
        }

        // The TypedArray is recycled once both tint branches are done with it.
        typedArray.recycle();
    }

    public final void setDirection(Direction direction, boolean animate) {

        int rotation;

        // Angles are absolute, measured from the right-pointing image: Up is -90 degrees, Down is
        // 90 and Right is 0. Repeating the same direction therefore leaves the arrow where it is.
        switch (direction) {
            case Up:
                rotation = -90;
                break;

            case Down:
                rotation = 90;
                break;

            case Right:
                rotation = 0;
                break;

            default:
                // This is reached only for a value outside the three listed constants.
                throw new RuntimeException("Invalid arrow direction: " + direction.name());
        }

        if (animate) {
            // Any running view animation is cleared, then the arrow rotates from its current angle
            // to the target. Without animate, the angle is set at once.
            clearAnimation();
            animate().rotation(rotation);
        } else {
            setRotation(rotation);
        }
    }

    public enum Direction {
        Up,
        Down,
        Right
    }
}
