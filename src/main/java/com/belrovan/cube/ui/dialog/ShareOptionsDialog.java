/*
 * Offers two sharing actions, cloud share and CSV export, in a slide-up dimmed dialog with a
 * Cancel button. Each action calls the matching listener method, if a listener is set, and then
 * dismisses the dialog. Cancel only dismisses.
 */
package com.belrovan.cube.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.belrovan.cube.R;

public final class ShareOptionsDialog extends Dialog {
    public interface OnActionListener {
        void onCloudShareClick();

        void onExportCsvClick();
    }

    /**
     * The listener is captured by the click handlers and may be null.
     */
    public ShareOptionsDialog(Context c, OnActionListener listener) {
        super(c, R.style.AppTheme_Dialog);

        setContentView(R.layout.dialog_share_options);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            getWindow().setDimAmount(0.5f);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        View btnCloudShare = findViewById(R.id.btnCloudShare);
        View btnExportCsv = findViewById(R.id.btnExportCsv);
        View btnCancel = findViewById(R.id.btnCancel);

        btnCloudShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null listener still lets the button close the dialog.
                if (listener != null) {
                    listener.onCloudShareClick();
                }
                // The dialog is dismissed after the callback runs, so the callback can still use
                // the dialog if it needs to.
                dismiss();
            }
        });
        btnExportCsv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onExportCsvClick();
                }
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


}
