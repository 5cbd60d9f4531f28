/*
 * Tints the underline of the wrapped EditText to show an error or a normal state by putting a
 * color filter on the EditText background. enableError sets the flag and the tint together.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.belrovan.cube.R;

public class FormTextInputLayout extends TextInputLayout {

    private boolean _error;

    public FormTextInputLayout(Context context) {
        this(context, null);
    }

    public FormTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        enableError(false);
    }

    public final void enableError(boolean enable) {
        _error = enable;
        setUnderlineColor(_error ? R.color.button_main : R.color.text_main_4);
    }

    private void setUnderlineColor(int colorID) {
        if (getEditText() != null && getEditText().getBackground() != null) {
            final int color = ContextCompat.getColor(getContext(), colorID);
            // mutate() gives this view its own drawable state, so the filter does not spread to
            // other views that share the same background.
            getEditText().getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
