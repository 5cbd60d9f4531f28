/*
 * Guides the user through device calibration as a small state machine with four states. Each show
 * method sets _state and rewrites the whole screen: title, message, image, main button and the
 * help and close buttons. The starting state depends on whether CubeManager has a cube. Connect
 * and disconnect callbacks move between Connected and Disconnected, the main button moves
 * Connected to Calibrating and sends the calibrate command, and onFinishCalibrating moves to
 * Calibrated, where the same button closes the dialog. Every other cube callback is ignored.
 */
package com.belrovan.cube.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrovan.cube.R;
import com.belrovan.cube.bt.Cube;
import com.belrovan.cube.bt.CubeListener;
import com.belrovan.cube.bt.CubeManager;
import com.belrovan.cube.color.LAB;

public final class CalibrateDialog extends Dialog implements CubeManager.CubeConnectorWrapper, CubeListener {
    //region << Types >>
    //----------------------------------------------------------------------------------------------
    private enum State { Disconnected, Connected, Calibrating, Calibrated }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Members >>
    //----------------------------------------------------------------------------------------------
    private final TextView         _lblTitle, _lblMessage;
    private final ImageView        _img;
    private final Button           _btn;
    private final View             _btnHelp, _btnClose;
    /**
     * The constructor always replaces this starting value by calling showConnected or
     * showDisconnected.
     */
    private State _state = State.Disconnected;
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Constructor >>
    //----------------------------------------------------------------------------------------------
    public CalibrateDialog(final Context context)
    {
        super(context, R.style.AppTheme_Dialog);
        setContentView(R.layout.dialog_calibrate);
        //------------------------------------------------------------------------------------------
        //region << Init >>
        //------------------------------------------------------------------------------------------
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            getWindow().setDimAmount(0.5f);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        //------------------------------------------------------------------------------------------
        //region << UI >>
        //------------------------------------------------------------------------------------------
        _lblTitle   = findViewById(R.id.lblTitle);
        _lblMessage = findViewById(R.id.lblMessage);
        _img        = findViewById(R.id.img);
        _btn        = findViewById(R.id.btn);
        _btnHelp    = findViewById(R.id.btnHelp);
        _btnClose   = findViewById(R.id.btnClose);
        //-------------------------------------------------------------------------------------------
        _btnHelp.setOnClickListener(_btnHelp_click);
        _btnClose.setOnClickListener(_btnClose_click);
        _btn.setOnClickListener(_btn_click);
        //------------------------------------------------------------------------------------------
        //endregion
        //------------------------------------------------------------------------------------------
        if (CubeManager.get(getContext()).cube() != null) showConnected();
        else showDisconnected();
        //------------------------------------------------------------------------------------------
        //endregion
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << State >>
    //----------------------------------------------------------------------------------------------
    private void showDisconnected()
    {
        _state = State.Disconnected;
        _lblTitle.setText(R.string.calibration);
        _lblMessage.setText(R.string.turn_on_device);
        _img.setImageResource(R.drawable.cube_capped);
        // INVISIBLE keeps the button's space in the layout, so the content does not shift when it
        // appears after a connection.
        _btn.setVisibility(View.INVISIBLE);
        _btn.setEnabled(false);
        // This stops the pulsing started by showCalibrating if the device disconnects during
        // calibration.
        _btn.clearAnimation();
        _btnHelp.setVisibility(View.VISIBLE);
        _btnClose.setVisibility(View.VISIBLE);
    }
    //----------------------------------------------------------------------------------------------
    private void showConnected()
    {
        _state = State.Connected;
        _lblTitle.setText(R.string.calibration);
        _lblMessage.setText(R.string.place_device_in_the_calibration_cap);
        _img.setImageResource(R.drawable.cube_capped);
        _btn.setText(R.string.calibrate);
        _btn.setVisibility(View.VISIBLE);
        _btn.setEnabled(true);
        _btn.clearAnimation();
        _btnHelp.setVisibility(View.VISIBLE);
        _btnClose.setVisibility(View.VISIBLE);
    }
    //----------------------------------------------------------------------------------------------
    private void showCalibrating()
    {
        // The state changes even when no cube is found; in that case no command is sent, but the
        // screen still shows the calibrating state.
        _state = State.Calibrating;
        Cube c = CubeManager.get(getContext()).cube();
        if (c != null)
            c.calibrateDevice();
        _lblTitle.setText(R.string.calibration);
        _lblMessage.setText(R.string.place_device_in_the_calibration_cap);
        _img.setImageResource(R.drawable.cube_capped);
        _btn.setText(R.string.calibrating);
        _btn.setVisibility(View.VISIBLE);
        // The button is disabled while calibrating, and _btn_click has no case for Calibrating
        // either, so repeated taps cannot send the command again.
        _btn.setEnabled(false);
        _btn.startAnimation(
                AnimationUtils.loadAnimation(getContext(), R.anim.calibrating));
        _btnHelp.setVisibility(View.VISIBLE);
        _btnClose.setVisibility(View.VISIBLE);
    }
    //----------------------------------------------------------------------------------------------
    private void showCalibrated()
    {
        _state = State.Calibrated;
        _lblTitle.setText(R.string.your_device_is_ready);
        _lblMessage.setText(R.string.go_get_those_colors);
        _img.setImageResource(R.drawable.cube_uncapped);
        _btn.setText(R.string.ok_got_it);
        _btn.setVisibility(View.VISIBLE);
        _btn.setEnabled(true);
        _btn.clearAnimation();
        // In the finished state only the main button remains, so "OK, got it" is the single way
        // out on screen.
        _btnHelp.setVisibility(View.INVISIBLE);
        _btnClose.setVisibility(View.INVISIBLE);
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Events >>
    //----------------------------------------------------------------------------------------------
    @Override
    public void onConnectSuccess() { showConnected(); }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onDisconnect(Throwable e) { showDisconnected(); }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onFinishCalibrating() { showCalibrated(); }

    /**
     * The remaining CubeListener callbacks have no effect on this dialog.
     */
    @Override
    public void onSetIdleTimerValue(int seconds) {

    }

    @Override
    public void onFetchIdleTimerValue(int seconds) {

    }

    @Override
    public void onFetchStoredColors(LAB[] colors) {

    }

    @Override
    public void onFetchLiveColor(LAB color) {

    }

    @Override
    public void onFetchBrightness(float brightness) {

    }

    @Override
    public void onFetchTemperature(float deg) {

    }

    @Override
    public void onFetchBatteryLevel(int level) {

    }

    @Override
    public void onFetchCalibrationTemperature(float deg) {

    }

    @Override
    public void onFetchVersion(int version) {

    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCalibratingWithProgress(int cur, int ideal) { }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onConnectFail() { }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onEndScanRequest() { }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Listeners >>
    //----------------------------------------------------------------------------------------------
    private final View.OnClickListener _btnHelp_click = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The help dialog has one button with a null listener, which AlertDialogEx treats as
            // "close only".
            AlertDialogEx dlg = new AlertDialogEx(
                    getContext(), R.string.why_calibrate_title, R.string.why_calibrate_msg);
            dlg.addButton(R.string.got_it, null);
            dlg.show();
        }
    };
    //----------------------------------------------------------------------------------------------
    private final View.OnClickListener _btnClose_click = new View.OnClickListener() {
        @Override public final void onClick(View v) { dismiss(); }
    };
    //----------------------------------------------------------------------------------------------
    private final View.OnClickListener _btn_click = new View.OnClickListener() {
        @Override public final void onClick(View v) {
            // Disconnected and Calibrating have no case here; in those states the button is
            // invisible or disabled, so taps are not expected.
            switch (_state) {
                case Connected:
                    showCalibrating();
                    break;
                case Calibrated:
                    dismiss();
                    break;
            }
        }
    };
    //----------------------------------------------------------------------------------------------
    //endregion
}
