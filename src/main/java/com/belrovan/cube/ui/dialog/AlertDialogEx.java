/*
 * Builds an alert with a title, a message and a row of buttons on top of DialogEx. The constructor
 * fills the title and message in the inflated layout. addButton appends a button to the row and
 * stores its listener at the same index. On every show, onShow binds each button to the listener
 * at its index followed by a dismiss. The cancel listener is read when the dialog is created, so
 * it must be set before show is called.
 */
package com.belrovan.cube.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrovan.cube.R;

import java.util.ArrayList;
import java.util.List;

public final class AlertDialogEx extends DialogEx {
    //----------------------------------------------------------------------------------------------
    private final String        _title, _message;
    private final ViewGroup     _layBtns;
    /**
     * This list runs in parallel with the children of _layBtns: the listener at index i belongs to
     * button i. Null entries are allowed.
     */
    private final List<View.OnClickListener> _listenerClicks;
    private       DialogInterface.OnCancelListener _listenerCancel;
    //----------------------------------------------------------------------------------------------

    //region << con(str) >>
    //----------------------------------------------------------------------------------------------
    public AlertDialogEx(Context context, int titleResId, int messageResId)
    {
        // The strings are resolved once here, so the dialog does not follow later resource or
        // locale changes.
        this(context, context.getString(titleResId), context.getString(messageResId));
    }
    //----------------------------------------------------------------------------------------------
    public AlertDialogEx(Context context, String title, String message)
    {
        super(context, R.layout.dialog_alert);
        _title   = title;
        _message = message;

        // view() is not null here, because this class always uses the DialogEx constructor that
        // inflates a layout.
        TextView lblTitle   = view().findViewById(R.id.lblTitle);
        TextView lblMessage = view().findViewById(R.id.lblMessage);
        _layBtns = view().findViewById(R.id.layBtns);

        lblTitle.setText(title);
        lblMessage.setText(message);

        _listenerClicks = new ArrayList<>();
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Methods >>
    //----------------------------------------------------------------------------------------------
    public final void addButton(int titleResId, View.OnClickListener listener)
    {
        Button btn = new Button(context());
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        btn.setLayoutParams(lp);
        btn.setBackground(null);
        btn.setText(titleResId);
        btn.setTextColor(context().getResources().getColorStateList(R.color.text_dialog_button));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        _layBtns.addView(btn);

        // The listener is added right after its button, which keeps its index equal to the
        // button's child index; a null listener still takes a slot.
        _listenerClicks.add(listener);
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << DialogEx >>
    //----------------------------------------------------------------------------------------------
    @Override
    protected final AlertDialog createDialog(Context context) {
        // Each show builds a new dialog, so a cancel listener set between shows takes effect on
        // the next one.
        return new AlertDialog.Builder(context).setOnCancelListener(_listenerCancel).create();
    }
    //----------------------------------------------------------------------------------------------
    public final void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        _listenerCancel = listener;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected final void onShow(final AlertDialog dialog)
    {
        // The loop index is copied into a final local, because the anonymous listener needs a
        // value that does not change as i advances.
        for (int i = 0; i < _layBtns.getChildCount(); i++) {
            final int index = i;
            View.OnClickListener btn_click = new View.OnClickListener() {
                @Override
                public final void onClick(View btn)
                {
                    // With a null listener the button only closes the dialog, as with the single
                    // "got it" button in CalibrateDialog.
                    if (_listenerClicks.get(index) != null)
                        _listenerClicks.get(index).onClick(btn);
                    dialog.dismiss();
                }
            };
            // The handlers are set again on every show because each one closes over the new dialog
            // instance.
            _layBtns.getChildAt(i).setOnClickListener(btn_click);
        }
    }
    //----------------------------------------------------------------------------------------------
    //endregion
}
