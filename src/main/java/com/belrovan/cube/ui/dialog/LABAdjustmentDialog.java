/*
 * Shows three seek bars for adjusting L, a and b values and hands the chosen values back when OK
 * is pressed. Each float maps to an integer bar position as value × 10 + 150, and the getters
 * reverse that mapping, so one decimal place survives. Every bar change redraws all three labels.
 * The buttons are wired in onShow, where the built dialog is available to dismiss.
 */
package com.belrovan.cube.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrovan.cube.R;

public final class LABAdjustmentDialog extends DialogEx implements SeekBar.OnSeekBarChangeListener {
    private final SeekBar _seekL;
    private final SeekBar _seekA;
    private final SeekBar _seekB;
    private final TextView _lblL;
    private final TextView _lblA;
    private final TextView _lblB;
    private final View _btnCancel;
    private final View _btnOk;
    /**
     * Can be null; OK then only closes the dialog.
     */
    private OnOKListener _listener;

    public LABAdjustmentDialog(Context c, float l, float a, float b, OnOKListener listener) {
        super(c, R.layout.dialog_lab_adjustment);

        _listener = listener;
        _seekL = view().findViewById(R.id.seekL);
        _seekA = view().findViewById(R.id.seekA);
        _seekB = view().findViewById(R.id.seekB);
        _lblL = view().findViewById(R.id.lblL);
        _lblA = view().findViewById(R.id.lblA);
        _lblB = view().findViewById(R.id.lblB);
        _btnCancel = view().findViewById(R.id.btnCancel);
        _btnOk = view().findViewById(R.id.btnOk);

        // The listeners are attached before setProgress so the initial positions can fill the
        // labels through onProgressChanged.
        _seekL.setOnSeekBarChangeListener(this);
        _seekA.setOnSeekBarChangeListener(this);
        _seekB.setOnSeekBarChangeListener(this);

        // The cast truncates toward zero, so l = 0.37 gives 153.7 → 153, which reads back as 0.3;
        // a = -15 gives 0.
        _seekL.setProgress((int) (l * 10 + 150));
        _seekA.setProgress((int) (a * 10 + 150));
        _seekB.setProgress((int) (b * 10 + 150));
    }

    @Override
    protected AlertDialog createDialog(Context context) {
        // Not cancelable, so back and outside touches don't close it; only the Cancel and OK
        // buttons do.
        return new AlertDialog.Builder(context)
                .setCancelable(false)
                .create();
    }

    private float getL() {
        // Reverses the constructor mapping, for example progress 175 → (175 - 150) / 10 = 2.5.
        return (_seekL.getProgress() - 150) / 10.0f;
    }

    private float getA() {
        return (_seekA.getProgress() - 150) / 10.0f;
    }

    private float getB() {
        return (_seekB.getProgress() - 150) / 10.0f;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // All three labels are rewritten whichever bar moved, so one handler serves every bar.
        _lblL.setText(String.format("%.1f", getL()));
        _lblA.setText(String.format("%.1f", getA()));
        _lblB.setText(String.format("%.1f", getB()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    protected void onShow(final AlertDialog dialog) {
        _btnCancel.setOnClickListener(v -> dialog.dismiss());
        _btnOk.setOnClickListener(v -> {
            // The listener gets the values before the dialog is dismissed.
            if (_listener != null)
                _listener.onOK(getL(), getA(), getB());
            dialog.dismiss();
        });
    }

    public interface OnOKListener {
        void onOK(float l, float a, float b);
    }
}
