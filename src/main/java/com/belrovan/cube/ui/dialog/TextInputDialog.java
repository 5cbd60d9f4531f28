/*
 * Asks for one line of text in an AlertDialog and reports either the text or a cancellation to the
 * listener. The OK button gets its real click handler in onShow, which replaces the button's own
 * handler on the button view. Cancel from the negative button and cancel from back or an outside
 * touch both end in onCancel.
 */
package com.belrovan.cube.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.belrovan.cube.R;
import com.belrovan.cube.util.UIUtils;

public final class TextInputDialog extends DialogEx {
    private final int _titleId;
    private final OnActionListener _listener;
    private final EditText _txtName;

    public TextInputDialog(Context c, int titleId, OnActionListener listener) {
        // Passes a null text, which leaves the field empty.
        this(c, titleId, null, listener);
    }

    public TextInputDialog(Context c, int titleId, int textId, OnActionListener listener) {
        this(c, titleId, c.getString(textId), listener);
    }

    public TextInputDialog(Context c, int titleId, String text, OnActionListener listener) {
        super(c, R.layout.dialog_text_input);

        _listener = listener;
        _titleId = titleId;
        _txtName = view().findViewById(R.id.txtName);

        _txtName.setText(text);
        _txtName.requestFocus();
    }

    @Override
    protected AlertDialog createDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(_titleId)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, createCancelClickListener())
                .setOnCancelListener(createCancelListener())
                .create();
    }

    private View.OnClickListener createOKListener(final AlertDialog dialog) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.hideKeyboard(_txtName);
                // The text is read after dismiss, and that works because the EditText is still
                // held in _txtName.
                dialog.dismiss();

                if (_listener != null)
                    _listener.onOK(_txtName.getText().toString());
            }
        };
    }

    private DialogInterface.OnClickListener createCancelClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UIUtils.hideKeyboard(_txtName);
                if (_listener != null)
                    _listener.onCancel();
            }
        };
    }

    private DialogInterface.OnCancelListener createCancelListener() {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (_listener != null)
                    _listener.onCancel();
            }
        };
    }

    @Override
    protected void onShow(AlertDialog dialog) {
        // A listener set on the button view replaces the handler the builder gave it, so the
        // dialog closes only through createOKListener's explicit dismiss.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(createOKListener(dialog));

        UIUtils.showKeyboard(dialog);
    }

    public interface OnActionListener {
        void onOK(String text);
        void onCancel();
    }
}
