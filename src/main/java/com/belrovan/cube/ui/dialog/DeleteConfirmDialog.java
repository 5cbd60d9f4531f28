/*
 * Asks the user to confirm a delete with a message and Delete and Cancel buttons. Delete runs the
 * caller's listener and then closes the dialog; Cancel only closes it.
 */
package com.belrovan.cube.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belrovan.cube.R;

import java.io.Serializable;

public final class DeleteConfirmDialog extends Dialog {
    //region << con >>
    //----------------------------------------------------------------------------------------------
    public DeleteConfirmDialog(Context context, int messageResId, OnDeleteClickListener listener) {
        // The message resource is resolved once, through the given context.
        this(context, context.getString(messageResId), listener);
    }
    //----------------------------------------------------------------------------------------------
    public DeleteConfirmDialog(Context context, String message, final OnDeleteClickListener listener) {
        super(context, R.style.AppTheme_Dialog);
        setContentView(R.layout.dialog_delete_confirm);
        //------------------------------------------------------------------------------------------
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            getWindow().setDimAmount(0.5f);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        //------------------------------------------------------------------------------------------
        TextView lblMessage = findViewById(R.id.lblMessage);
        Button btnDelete    = findViewById(R.id.btnDelete);
        Button btnCancel    = findViewById(R.id.btnCancel);
        //------------------------------------------------------------------------------------------
        lblMessage.setText(message);
        // A null listener is allowed; Delete then just closes the dialog.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                if (listener != null) listener.onDeleteClick();
                // The dialog closes only after the callback returns, so the callback runs while
                // the dialog is still showing.
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) { dismiss(); }
        });
        //------------------------------------------------------------------------------------------
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << OnDeleteClickListener >>
    //----------------------------------------------------------------------------------------------
    public interface OnDeleteClickListener extends Serializable {
        void onDeleteClick();
    }
    //----------------------------------------------------------------------------------------------
    //endregion
}
