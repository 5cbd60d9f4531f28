/*
 * Drives a button built on a CircleCard through three states by fading its labels and a Lottie
 * animation in and out. It is a plain helper, not a view, and holds the views it finds inside the
 * given card.
 */
package com.belrovan.cube.ui.view;

import android.os.Build;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.belrovan.cube.R;

public final class PicoButton {

    /* ENUMS ******************************************/
    // -----------------------------------------------

    public enum Status {
        Disconnected,
        Ready,
        Scanning
    }

    /* FIELDS ******************************************/
    // -----------------------------------------------

    private CircleCard _btn;
    private TextView _lblDisconnected;
    private TextView _lblReady;
    private LottieAnimationView _aniScanning;

    private Status _status = null;

    /* INIT ********************************************/
    // -----------------------------------------------

    public PicoButton(CircleCard btn) {
        // A null card is accepted. The status is still tracked, but every view update is skipped.
        _btn = btn;
        if (_btn != null) {
            _lblDisconnected = _btn.findViewById(R.id.lblDisconnected);
            _lblReady = _btn.findViewById(R.id.lblReady);
            _aniScanning = _btn.findViewById(R.id.aniScanning);
        }
    }

    /* PUBLIC METHODS **********************************/
    // -----------------------------------------------

    public final void setVisible(boolean visible, boolean animated) {
        if (_btn != null) _btn.setVisible(visible, animated);
    }

    public final Status status() {
        return _status;
    }

    public final void setStatus(Status status, boolean animated) {
        final boolean wasNull = _status == null;
        // The first status ever set never animates, since there is no earlier state to fade from.
        final boolean ani = !wasNull && animated;
        // Setting the same status again does nothing, so repeated calls do not restart the fades
        // or the animation.
        if (status == _status) return;
        _status = status;

        if (_btn == null) return;
        if (ani) {
            _lblDisconnected.animate().alpha(_status == Status.Disconnected ? 1 : 0);
            _lblReady.animate().alpha(_status == Status.Ready ? 1 : 0);
        } else {
            _lblDisconnected.setAlpha(status == Status.Disconnected ? 1 : 0);
            _lblReady.setAlpha(_status == Status.Ready ? 1 : 0);
        }
        // Before Lollipop, the card background also changes: the unpaired color when disconnected,
        // transparent otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            _btn.setCardBackgroundColor(ContextCompat.getColor(_btn.getContext(), _status == Status.Disconnected ? R.color.unpaired : android.R.color.transparent));

        // Only Scanning shows and plays the animation; the other states hide it with alpha 0.
        _aniScanning.setImageAlpha(_status == Status.Scanning ? 255 : 0);
        if (_status == Status.Scanning) _aniScanning.playAnimation();
    }
}
