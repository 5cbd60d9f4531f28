/*
 * Shows a simple slide-up message dialog with a title, a message, an optional icon and an OK
 * button that closes it. The resource-id constructor resolves the message text and delegates to
 * the String constructor. setImage returns the dialog so calls can be chained.
 */
package com.belrovan.cube.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrovan.cube.R;
import com.belrovan.cube.ui.view.CircleCard;

public final class PicoDialog extends Dialog {
    public PicoDialog(Context c, int titleId, int messageId) {
        // Resolves the message resource with the context and passes the string to the other
        // constructor.
        this(c, titleId, c.getString(messageId));
    }

    public PicoDialog(Context c, int titleId, String message) {
        super(c, R.style.AppTheme_Dialog);
        TextView lblTitle;
        TextView lblMessage;
        View btnOk;

        setContentView(R.layout.dialog_pico);

        // The window setup is skipped when there is no window, but the views are still bound.
        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            // Dims what lies behind the dialog to half strength, and this takes effect only
            // together with FLAG_DIM_BEHIND.
            getWindow().setDimAmount(0.5f);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        lblTitle = findViewById(R.id.lblTitle);
        lblMessage = findViewById(R.id.lblMessage);
        btnOk = findViewById(R.id.btnOk);

        lblTitle.setText(titleId);
        lblMessage.setText(message);
        btnOk.setOnClickListener(_btnOk_click);
    }

    private final View.OnClickListener _btnOk_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public PicoDialog setImage(int resid) {
        ((CircleCard) findViewById(R.id.img)).setIcon(resid);
        return this;
    }
}
