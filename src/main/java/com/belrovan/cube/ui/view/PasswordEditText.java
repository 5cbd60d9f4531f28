/*
 * Password field with a show/hide button. It inflates a text field and a button and masks the text
 * by default. Each button click toggles the masking, and the button is visible only while the
 * field holds text.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.belrovan.cube.R;

public final class PasswordEditText extends FrameLayout implements View.OnClickListener, TextWatcher {

    private EditText _txt;
    private Button _btnShow;
    /**
     * True while the text is masked. The button label names the action a click would perform.
     */
    private boolean _isHidden = true;

    /* INIT ********************************************/
    // ------------------------------------------------

    public PasswordEditText(Context context) {
        super(context);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.view_password_edit_text, this, true);
        _txt = findViewById(R.id.txt);
        _btnShow = findViewById(R.id.btnShow);

        _txt.addTextChangedListener(this);
        _btnShow.setOnClickListener(this);
    }

    /* PUBLIC METHODS **********************************/
    // ------------------------------------------------

    public final String text() {
        return _txt.getText().toString();
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // Only the two children change. super is not called, so this frame's own enabled state
        // stays as it was.
        _txt.setEnabled(enabled);
        _btnShow.setEnabled(enabled);
    }

    /* EVENTS ******************************************/
    // ------------------------------------------------

    @Override
    public final void onClick(View v) {
        _isHidden = !_isHidden;
        // A null transformation method shows the text in plain form; a new
        // PasswordTransformationMethod masks it again.
        _txt.setTransformationMethod(_isHidden ? new PasswordTransformationMethod() : null);
        // Puts the cursor back at the end of the text after the switch.
        _txt.setSelection(_txt.length());
        _btnShow.setText(_isHidden ? R.string.show : R.string.hide);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Do nothing */ }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Visibility follows the text length on every change, so the button hides once the field
        // is emptied.
        _btnShow.setVisibility(s.length() > 0 ? VISIBLE : GONE);
    }

    @Override
    public final void afterTextChanged(Editable s) { /* Do nothing */ }
}
