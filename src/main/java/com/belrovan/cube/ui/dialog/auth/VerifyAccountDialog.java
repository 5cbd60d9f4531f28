/*
 * Shows a dialog that asks for an emailed verification code and checks it through PaletteApi.
 * show(email, send) stores both values in static fields and then calls show(), which clears the
 * form and, if send is set, requests a code email while a full-screen progress view covers the
 * form. A failed request swaps in an error panel whose retry button repeats the request. Confirm
 * sends the typed code to verifyEmail, and resend asks for a new email. Each swaps its button for
 * a looping Lottie animation and sets _loading, which blocks confirm, resend and verify-later
 * until the result arrives. On verified success the animation plays out, onSuccessResult fires and
 * the dialog dismisses.
 */
package com.belrovan.cube.ui.dialog.auth;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.airbnb.lottie.LottieAnimationView;
import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;
import com.belrovan.cube.ui.view.FormTextInputLayout;
import com.belrovan.cube.ui.view.UnderlineButton;

public class VerifyAccountDialog extends Dialog {

    private OnResultListener _listener;
    private UnderlineButton _btnVerifyLater;
    private View _btnConfirm;
    private LottieAnimationView _aniLoading;
    private AppCompatEditText _etCode;
    private TextView _lblErrorMessage;
    private FormTextInputLayout _textInputCode;
    private UnderlineButton _btnResend;
    private LottieAnimationView _resendLoading;
    private View _lytLoadError;
    private TextView _lblLoadErrorMessage;
    private UnderlineButton _btnLoadRetry;
    /**
     * These three static fields are shared by every instance of the dialog. _email is set only by
     * show(String, boolean) and read by every request, so a plain show() uses whatever email the
     * last such call stored.
     */
    private static String _email;
    /**
     * Set true when a confirm or resend request starts. It is cleared when showMessage runs, when
     * an end animation finishes, or by resetUiState. While it is true, the confirm, resend and
     * verify-later handlers return without acting.
     */
    private static boolean _loading;
    private static boolean _sendEmailFlag;
    /**
     * The frame range of the looping part of the loading animation. playStartAnimation plays up to
     * ANI_LOOP_END once, then repeats frames ANI_LOOP_START to ANI_LOOP_END.
     */
    private static int ANI_LOOP_START = 0;
    private static int ANI_LOOP_END = 19;
    private View _lytContainer;
    private LottieAnimationView _uiLoading;

    public VerifyAccountDialog(Context context) {
        super(context, R.style.AppTheme_Dialog);

        setContentView(R.layout.dialog_verify_account);

        if (getWindow() != null) {
            // The dialog slides up, and everything behind it is dimmed to half strength.
            getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            getWindow().setDimAmount(0.5f);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        init();
    }

    @Override
    public void show() {

        super.show();

        // Every show clears the code field, the error label, the field error state and the confirm
        // loading state, so a reopened dialog starts with an empty form.
        resetUiState();

        // The flag outlives this call because it is static, so later plain show() calls also
        // resend the email until show(String, boolean) passes false.
        if (VerifyAccountDialog._sendEmailFlag) {
            sendVerificationCodeEmail();
        }
    }

    public void show(String email, boolean send) {

        // Both values are stored before show() runs, because show() and every request read them.
        VerifyAccountDialog._email = email;
        VerifyAccountDialog._sendEmailFlag = send;

        show();
    }

    private void init() {

        _btnVerifyLater = findViewById(R.id.btnVerifyLater);
        _btnVerifyLater.setOnClickListener(closeButtonClickListener);

        _btnConfirm = findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(confirmClickListener);

        _aniLoading = findViewById(R.id.aniLoading);

        _etCode = findViewById(R.id.itemCode);
        _etCode.setSingleLine(true);

        _lblErrorMessage = findViewById(R.id.lbl_error_message);

        _textInputCode = findViewById(R.id.textInput_code);

        _btnResend = findViewById(R.id.btnResend);

        _resendLoading = findViewById(R.id.resendLoading);

        _lytContainer = findViewById(R.id.lyt_form);
        _uiLoading = findViewById(R.id.progress);

        _btnResend.setOnClickListener(resendClickListener);

        _lytLoadError = findViewById(R.id.lytLoadError);

        _lblLoadErrorMessage = findViewById(R.id.lblLoadErrorMessage);
        _btnLoadRetry = findViewById(R.id.btnRetry);
        _btnLoadRetry.setOnClickListener(retryClickListener);
    }

    private void startTask() {

        showConfirmBtnLoading();

        // The typed code goes to the server, and the result arrives in
        // onVerificationTaskCompleteListener.
        PaletteApi.get(getContext()).verifyEmail(_email, String.valueOf(_etCode.getText()), onVerificationTaskCompleteListener);
    }

    private void sendVerificationCodeEmail() {

        // The whole form stays hidden behind the progress view until the request reports back.
        setUiLoading(true);

        PaletteApi.get(getContext()).requestVerifyEmail(_email, new PaletteApi.OnCompleteListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                setUiLoading(false);
            }

            @Override
            public void onFailure(PaletteApiError error) {
                // The form is restored first. The error branches below then cover it with the
                // error panel, but LIMIT_EXCEEDED leaves the form showing with no message.
                setUiLoading(false);
                if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                    showLoadError(R.string.network_error_message);
                    return;
                }

                if (error.code.equals(PaletteApiError.Code.LIMIT_EXCEEDED)) {
                    return;
                }

                showLoadError(R.string.something_went_wrong);
            }
        });
    }

    private void setUiLoading(boolean loading) {

        // INVISIBLE hides the view but keeps its layout space. The error panel is always hidden
        // here, which is how a retry clears it.
        _lytContainer.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        _uiLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        _lytLoadError.setVisibility(View.INVISIBLE);

        if (loading) {
            // The progress animation is started only when loading; when hidden it is not paused
            // here.
            _uiLoading.playAnimation();
        }
    }

    /**
     * The error panel replaces both the form and the progress view, and the panel's retry button
     * leads back to sendVerificationCodeEmail.
     */
    private void showLoadError(int messageId) {

        _lytContainer.setVisibility(View.INVISIBLE);
        _uiLoading.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);

        _lblLoadErrorMessage.setText(messageId);
    }

    /**
     * This shares its steps with showResendLoading and differs only in which button is swapped for
     * which animation.
     */
    private void showConfirmBtnLoading() {
        _loading = true;

        _lblErrorMessage.setVisibility(View.INVISIBLE);
        _textInputCode.enableError(false);

        _btnConfirm.setVisibility(View.INVISIBLE);
        playStartAnimation(_aniLoading);
    }

    private void showResendLoading() {
        _loading = true;

        _lblErrorMessage.setVisibility(View.INVISIBLE);
        _textInputCode.enableError(false);

        _btnResend.setVisibility(View.INVISIBLE);
        playStartAnimation(_resendLoading);
    }

    /**
     * Both buttons come back and both animations hide, whichever request was running.
     */
    private void stopLoading() {
        _aniLoading.setVisibility(View.INVISIBLE);
        _resendLoading.setVisibility(View.INVISIBLE);

        _btnConfirm.setVisibility(View.VISIBLE);
        _btnResend.setVisibility(View.VISIBLE);
    }

    private void showMessage(int messageId) {
        _loading = false;
        _lblErrorMessage.setText(messageId);
        _lblErrorMessage.setVisibility(View.VISIBLE);
        stopLoading();
    }

    /**
     * This does the same as the int overload, with the steps of stopLoading written inline.
     */
    private void showMessage(String message) {
        _loading = false;
        _lblErrorMessage.setText(message);
        _lblErrorMessage.setVisibility(View.VISIBLE);

        _aniLoading.setVisibility(View.INVISIBLE);
        _btnConfirm.setVisibility(View.VISIBLE);
        _resendLoading.setVisibility(View.INVISIBLE);
        _btnResend.setVisibility(View.VISIBLE);
    }

    private void resetUiState() {

        _loading = false;
        _lblErrorMessage.setVisibility(View.INVISIBLE);

        _textInputCode.enableError(false);

        _aniLoading.setVisibility(View.INVISIBLE);
        _btnConfirm.setVisibility(View.VISIBLE);

        clearTextFields();
    }

    private void clearTextFields() {

        _etCode.setText("");
        _etCode.clearFocus();
    }

    /**
     * Its result goes to onRequestVerifyEmailTaskCompleteListener.
     */
    private final View.OnClickListener resendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_loading) {
                return;
            }
            showResendLoading();
            PaletteApi.get(getContext()).requestVerifyEmail(_email, onRequestVerifyEmailTaskCompleteListener);
        }
    };

    /**
     * Unlike the other buttons, retry is not guarded by _loading; it reruns the first code
     * request.
     */
    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendVerificationCodeEmail();
        }
    };

    private View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (_loading) {
                return;
            }

            // The dialog is dismissed first, and then the listener is told through onDismissClick.
            dismiss();
            if (_listener != null) {
                _listener.onDismissClick();
            }
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (_loading) {
                return;
            }

            // For an empty code, the field is flagged and a message shown, and no request is made.
            // showMessage also clears _loading.
            if (String.valueOf(_etCode.getText()).isEmpty()) {
                _textInputCode.enableError(true);
                showMessage(R.string.sign_up_confirm_code_missing);
                return;
            }

            startTask();
        }
    };

    private PaletteApi.OnCompleteListener<Void> onRequestVerifyEmailTaskCompleteListener = new PaletteApi.OnCompleteListener<Void>() {
        @Override
        public void onSuccess(Void result) {

            // On success no message appears. The animation plays to its end with hide false, then
            // stopLoading restores both buttons and _loading is cleared.
            playEndAnimation(_resendLoading, false, () -> stopLoading());
        }

        @Override
        public void onFailure(PaletteApiError error) {

            if (error.code.equals(PaletteApiError.Code.LIMIT_EXCEEDED)) {
                showMessage(R.string.server_request_limit_exceed);
            } else {
                // For any other failure, the server's own message text is shown as it comes.
                showMessage(error.message);
            }

            // The field is flagged after showMessage, because showMessage itself only sets the
            // label.
            _textInputCode.enableError(true);
        }
    };

    private PaletteApi.OnCompleteListener<Void> onVerificationTaskCompleteListener = new PaletteApi.OnCompleteListener<Void>() {

        @Override
        public void onSuccess(Void result) {

            // hide is true, so the listener's onSuccessResult runs first and the dialog dismisses
            // right after.
            playEndAnimation(_aniLoading, true, () -> {
                if (_listener != null) {
                    _listener.onSuccessResult();
                }
            });
        }

        @Override
        public void onFailure(PaletteApiError error) {

            // INVALID_CODE and LIMIT_EXCEEDED get their own messages, and every other code gets a
            // generic one.
            if (error.code.equals(PaletteApiError.Code.INVALID_CODE)) {
                showMessage(R.string.verify_account_invalid_code);
            } else if (error.code.equals(PaletteApiError.Code.LIMIT_EXCEEDED)) {
                showMessage(R.string.server_request_limit_exceed);
            } else {
                showMessage(R.string.something_went_wrong);
            }
            _textInputCode.enableError(true);
        }
    };

    @Override
    public void onBackPressed() {
        // Back is not guarded by _loading, so it closes the dialog and reports onDismissClick even
        // while a request runs.
        super.onBackPressed();

        if (_listener != null) {
            _listener.onDismissClick();
        }
    }

    public final void setOnResultListener(OnResultListener listener) {
        _listener = listener;
    }

    /**
     * The animation plays once from progress 0 to ANI_LOOP_END. When that pass ends, the listener
     * removes itself and restarts the animation as an endless loop over the loop range, which runs
     * until playEndAnimation takes over.
     */
    private void playStartAnimation(final LottieAnimationView loadingAni) {

        loadingAni.setVisibility(View.VISIBLE);
        loadingAni.setProgress(0);
        loadingAni.setMaxFrame(ANI_LOOP_END);

        // After the intro segment finishes, keep looping the loading segment
        loadingAni.addAnimatorListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                loadingAni.removeAllAnimatorListeners();

                loadingAni.setRepeatCount(ValueAnimator.INFINITE);
                loadingAni.setMinAndMaxFrame(ANI_LOOP_START, ANI_LOOP_END);
                loadingAni.playAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        loadingAni.playAnimation();
    }

    private void playEndAnimation(final LottieAnimationView loadingAni, final boolean hide, final OnAnimationCompleteListener listener) {

        loadingAni.setVisibility(View.VISIBLE);
        // Removing listeners first stops a start listener still waiting for the intro to end from
        // restarting the loop when this final pass ends.
        loadingAni.removeAllAnimatorListeners();
        loadingAni.pauseAnimation();
        loadingAni.setRepeatCount(0);
        // The animation plays once from where it was paused to the end; paused at 0.3, it plays
        // 0.3 to 1.0.
        loadingAni.setMinAndMaxProgress(loadingAni.getProgress(), 1);

        loadingAni.addAnimatorListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                loadingAni.removeAllAnimatorListeners();
                // _loading is cleared only once the final pass ends, so the buttons stay blocked
                // until then.
                _loading = false;
                if (listener != null) {
                    listener.onAnimationComplete();
                }

                if (hide) {
                    dismiss();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        loadingAni.playAnimation();
    }

    /**
     * onSuccessResult fires after a verified code once its animation finishes. onDismissClick
     * fires on verify-later or back.
     */
    public interface OnResultListener {

        void onSuccessResult();

        void onDismissClick();
    }

    private interface OnAnimationCompleteListener {
        void onAnimationComplete();
    }
}
