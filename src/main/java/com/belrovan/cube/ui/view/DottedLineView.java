/*
 * Inflates view_dotted_line and switches its first child to a software layer, so that child is
 * drawn without hardware acceleration.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belrovan.cube.R;

public final class DottedLineView extends FrameLayout {
    public DottedLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_dotted_line, this, true);

        getChildAt(0).setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
}
