/*
 * Replaces the user's saved card after they tap confirm: it fetches the current payment method,
 * deletes it if one exists, asks the listener for a Stripe token, then creates a new payment
 * method from that token. While these calls run, a Lottie animation plays once and then loops
 * frames 0–19. On success it plays through to its last frame before passing the new card summary
 * to the listener and dismissing. A static _loading flag makes the close, confirm and retry clicks
 * ignore taps during a run, and show() clears it. Every failure dismisses the dialog and forwards
 * the error to the listener.
 */
package com.belrovan.cube.ui.dialog.auth;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;
import com.belrovan.cube.paletteApi.model.StripeCreditCardSummary;
import com.belrovan.cube.util.StripeApi;

public class ConfirmPaymentMethodUpdateDialog extends Dialog {
    /**
     * Frame range the loading animation repeats while waiting for the requests; playEndAnimation
     * later runs past it to progress 1.0.
     */
    private static int ANI_LOOP_START = 0;
    private static int ANI_LOOP_END = 19;
    private static final int POST_SUCCESS_DURATION = 800;

    /**
     * Static, so every instance of this dialog shares one flag. showLoading sets it, stopLoading
     * clears it, and all three click listeners return early while it is true.
     */
    static private boolean _loading;

    private View _btnConfirm;
    private View _retryLyt;
    private LottieAnimationView _aniLoading;
    private OnTaskCompleteListener _listener;

    /**
     * Window animation, dim and dim flag are applied only when getWindow() is non-null; the views
     * are looked up and wired in every case.
     */
    public ConfirmPaymentMethodUpdateDialog(Context context) {
        super(context, R.style.AppTheme_Dialog);
        setContentView(R.layout.dialog_confirm_update_payment);
        if (this.getWindow() != null) {
            this.getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            this.getWindow().setDimAmount(0.5f);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        ImageView btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(closeButtonClickListener);
        _btnConfirm = findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(confirmClickListener);
        _aniLoading = findViewById(R.id.aniLoading);
        _retryLyt = findViewById(R.id.lytRetry);
        _retryLyt.setOnClickListener(retryLoadClick);
    }

    @Override
    public void show() {
        // Resets the loading state before showing, so a reopened dialog starts with the confirm
        // button visible and the animation and retry layout hidden.
        stopLoading();
        super.show();
    }

    private View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_loading) return;
            ConfirmPaymentMethodUpdateDialog.this.dismiss();
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_loading) return;
            startTask();
        }
    };

    private View.OnClickListener retryLoadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_loading) return;
            startTask();
        }
    };

    /**
     * Hides confirm and retry so neither can start a second task while the animation runs.
     */
    private void showLoading() {
        _loading = true;
        _btnConfirm.setVisibility(View.INVISIBLE);
        _retryLyt.setVisibility(View.INVISIBLE);
        playStartAnimation();
    }

    private void stopLoading() {
        _loading = false;
        _aniLoading.setVisibility(View.INVISIBLE);
        _btnConfirm.setVisibility(View.VISIBLE);
        _retryLyt.setVisibility(View.INVISIBLE);
    }

    /**
     * Calls stopLoading first because stopLoading hides the retry layout; reversing the order
     * would leave it hidden.
     */
    private void enableRetry() {
        stopLoading();
        _retryLyt.setVisibility(View.VISIBLE);
    }

    /**
     * Chains the requests through nested callbacks. If a card exists it runs get → delete → token
     * → create; if not it runs get → token → create. No request starts before the previous one has
     * succeeded.
     */
    private void startTask() {
        showLoading();
        PaletteApi.get(getContext()).getPaymentMethod(new PaletteApi.OnCompleteListener<StripeCreditCardSummary>() {
            @Override
            public void onSuccess(StripeCreditCardSummary result) {

                // A null result means there is no saved card, so the delete step is skipped.
                if (result != null) {
                    // If card already exist, we remove it then we start the add card process
                    PaletteApi.get(getContext()).deletePaymentMethod(new PaletteApi.OnCompleteListener<StripeCreditCardSummary>() {
                        @Override
                        public void onSuccess(StripeCreditCardSummary result) {
                            requestPaymentToken();
                        }

                        @Override
                        public void onFailure(PaletteApiError e) {
                            ConfirmPaymentMethodUpdateDialog.this.dismiss();
                            if (_listener != null) _listener.onFailure(e);
                        }
                    });
                }

                else requestPaymentToken();
            }

            @Override
            public void onFailure(PaletteApiError e) {
                ConfirmPaymentMethodUpdateDialog.this.dismiss();
                if (_listener != null) _listener.onFailure(e);
            }
        });
    }

    /**
     * Token creation is delegated to the listener through onRequestPaymentToken. The callback
     * passed in continues with createPaymentMethod. A Stripe error goes to onStripeFailure rather
     * than onFailure. With no listener set, nothing further happens after the get or delete step.
     */
    private void requestPaymentToken() {
        if (_listener != null) {
            _listener.onRequestPaymentToken(new StripeApi.OnCompleteListener() {
                @Override
                public void onSuccess(String tokenId) {
                    // The returned summary is held by playEndAnimation, so the listener only
                    // receives it after the closing animation finishes.
                    PaletteApi.get(getContext()).createPaymentMethod(tokenId, new PaletteApi.OnCompleteListener<StripeCreditCardSummary>() {
                        @Override
                        public void onSuccess(StripeCreditCardSummary result) {
                            playEndAnimation(result);
                        }

                        @Override
                        public void onFailure(PaletteApiError e) {
                            ConfirmPaymentMethodUpdateDialog.this.dismiss();
                            if (_listener != null) _listener.onFailure(e);
                        }
                    });
                }

                @Override
                public void onFailure(StripeApi.Error e) {
                    ConfirmPaymentMethodUpdateDialog.this.dismiss();
                    if (_listener != null) _listener.onStripeFailure(e);
                }
            });
        }
    }

    /**
     * Plays once up to frame 19. When that first pass ends, it removes this one-shot listener and
     * restarts as an endless loop over frames 0–19.
     */
    private void playStartAnimation() {
        _aniLoading.setVisibility(View.VISIBLE);
        _aniLoading.setMaxFrame(ANI_LOOP_END);
        _aniLoading.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _aniLoading.removeAllAnimatorListeners();
                _aniLoading.setRepeatCount(LottieDrawable.INFINITE);
                _aniLoading.setMinAndMaxFrame(ANI_LOOP_START, ANI_LOOP_END);
                _aniLoading.playAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        _aniLoading.playAnimation();
    }

    /**
     * Drops the looping listener, pauses the animation, and limits playback to run from the
     * current progress to 1.0. For example, if it pauses at progress 0.3, it then plays 0.3 → 1.0
     * instead of restarting from frame 0.
     */
    private void playEndAnimation(StripeCreditCardSummary result) {
        _aniLoading.setVisibility(View.VISIBLE);
        _aniLoading.removeAllAnimatorListeners();
        _aniLoading.pauseAnimation();
        _aniLoading.setRepeatCount(0); // This is required to make play animation runs to its end
        _aniLoading.setMinAndMaxProgress(_aniLoading.getProgress(), 1.0f);
        _aniLoading.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _aniLoading.removeAllAnimatorListeners();
                // Clears the static flag before reporting and dismissing, so a later instance does
                // not start out blocked.
                stopLoading();
                if (_listener != null) _listener.onSuccess(result);
                ConfirmPaymentMethodUpdateDialog.this.dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        _aniLoading.playAnimation();
    }

    /**
     * The listener is optional. Without it the flow stops before the token step, and failures are
     * only shown by the dialog closing.
     */
    public final void setOnTaskCompleteListener(OnTaskCompleteListener listener) {
        _listener = listener;
    }

    /**
     * The implementation of onRequestPaymentToken must eventually call onSuccess or onFailure on
     * the given listener, or the dialog stays in its loading state.
     */
    public interface OnTaskCompleteListener {
        void onRequestPaymentToken(StripeApi.OnCompleteListener listener);
        void onSuccess(StripeCreditCardSummary result);
        void onFailure(PaletteApiError e);
        void onStripeFailure(StripeApi.Error e);
    }
}
