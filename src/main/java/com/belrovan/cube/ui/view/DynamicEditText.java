/*
 * Registers itself as a TextWatcher on an existing EditText and recomputes that field's font size
 * on every text change, keeping the result between two dimension resources.
 */
package com.belrovan.cube.ui.view;

import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;

import com.belrovan.cube.R;

/**
 * Changes text size so that it gobbles up all the space.
 */
public final class DynamicEditText implements TextWatcher {
    private final EditText _txt;
    private float _maxTextSize;
    private float _minTextSize;
    private Rect _bounds = new Rect();

    public DynamicEditText(EditText txt) {
        _txt = txt;

        _maxTextSize = txt.getContext().getResources().getDimensionPixelSize(R.dimen.text_color_data_max);
        _minTextSize = txt.getContext().getResources().getDimensionPixelSize(R.dimen.text_color_data_min);

        txt.addTextChangedListener(this);
    }

    public final void updateTextSize() {
        // With non-empty text and a width of 0, as before layout, the formula below gives -5, and
        // the clamp raises it to the minimum.
        float txtWidth = _txt.getWidth() - _txt.getPaddingStart() - _txt.getPaddingEnd();
        _txt.getPaint().getTextBounds(_txt.getText().toString(), 0, _txt.getText().length(), _bounds);
        // Text width grows roughly in proportion to font size, so the current size scaled by
        // available over measured width predicts a fit; 5 px is then taken off as a margin. For
        // example, 300 px available with 40 px text measuring 200 px gives 300*40/200-5 = 55,
        // which is then clamped.
        float sz = txtWidth * _txt.getTextSize() / _bounds.width() - 5;
        sz = Math.max(sz, _minTextSize);
        sz = Math.min(sz, _maxTextSize);
        _txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
    }

    public final EditText text() { return _txt; }

    // TextWatcher interface.

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        updateTextSize();
    }

    @Override
    public final void afterTextChanged(Editable s) {}
}
