/*
 * Shows the terms and conditions layout in a dimmed, slide-up dialog whose only behavior is a
 * close button that dismisses it.
 */
package com.belrovan.cube.ui.dialog.auth;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.belrovan.cube.R;

public class TermsAndConditionsDialog extends Dialog {

    public TermsAndConditionsDialog(Context c) {
        super(c, R.style.AppTheme_Dialog);
        setContentView(R.layout.dialog_terms_and_conditions);

        // Window styling is skipped when getWindow returns null.
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            getWindow().setDimAmount(0.5f);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        initViews();
    }

    private void initViews() {
        // Assumes the layout contains btnClose; if it does not, the lookup returns null and
        // setting the listener throws.
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsAndConditionsDialog.this.dismiss();
            }
        });
    }
}
