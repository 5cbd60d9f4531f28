/*
 * Base panel for the account forms. It inflates the shared chrome: close button, header, confirm
 * button, error text, loading animation, a clickable secondary line, and a load-error panel with
 * retry. Form fields come from subclasses through abstract hooks. A confirm click runs
 * validateFields, then showLoading and startTask. The subclass ends the task with showMessage,
 * stopLoading or successCallback; successCallback plays the rest of the animation and then tells
 * the OnResultListener. While loading, close, confirm and secondary clicks do nothing.
 * setUiLoading and showLoadError form a separate state that swaps the whole form for a spinner or
 * an error panel.
 */
package com.belrovan.cube.ui.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.belrovan.cube.R;

public abstract class UserManagementDialog extends FrameLayout {

    private static final int POST_SUCCESS_DURATION = 800;
    private static int ANI_LOOP_START = 0;
    private static int ANI_LOOP_END = 19;

    private final Handler _handler = new Handler();
    private FrameLayout _formLayout;
    private View _lytViewContainer;
    private TextView _lblErrorMessage;
    private TextView _lblSecondaryText;
    private LottieAnimationView _aniLoading;
    private Button _btnConfirm;
    /**
     * Because the flag is static, a task running in one form also makes the guarded click handlers
     * of every other form return early.
     */
    private static boolean _loading; // Shared across instances
    private View _lytLoadError;
    private TextView _lblLoadErrorMessage;
    private UnderlineButton _btnLoadRetry;
    private LottieAnimationView _uiLoading;
    /**
     * Set by the host; each notification checks for null, so a form without a listener simply
     * skips them.
     */
    private OnResultListener _listener;

    private View.OnClickListener closeButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (_loading) return;
            if (_listener != null) {
                _listener.onDismissClick();
            }
        }
    };

    /**
     * Validation comes before the loading state, so a failed check leaves the confirm button
     * visible beside its message.
     */
    private View.OnClickListener confirmClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (_loading) return;

            if (!validateFields()) return;

            showLoading();
            startTask();
        }
    };

    private final ClickableSpan secondaryTextClickListener = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            // The subclass hook runs before the listener is told.
            if (_loading) return;
            onSecondaryTextClick();
            if (_listener != null) {
                _listener.onSecondaryTextClickResult();
            }
        }
    };

    private View.OnClickListener retryClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Not guarded by the loading flag; what reloading means is left to the subclass.
            onReloadUi();
        }
    };

    public UserManagementDialog(Context context) {
        this(context, null);
    }

    public UserManagementDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // initSecondaryText calls the subclass's initSecondarySpannableText before init.
        // _formLayout is assigned before init(context) so the subclass can inflate into
        // getFormContainerView. Subclass field initializers have not run during either call.
        layoutInflater.inflate(R.layout.layout_authentication_dialog_form_page, this, true);

        final ImageView btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(closeButtonClickListener);
        _lytViewContainer = findViewById(R.id.lyt_form);
        _btnConfirm = findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(confirmClickListener);
        _aniLoading = findViewById(R.id.aniLoading);
        _lblErrorMessage = findViewById(R.id.lbl_error_message);
        _lytLoadError = findViewById(R.id.lytLoadError);
        _lblLoadErrorMessage = findViewById(R.id.lblLoadErrorMessage);
        _btnLoadRetry = findViewById(R.id.btnRetry);
        _btnLoadRetry.setOnClickListener(retryClickListener);
        _lblSecondaryText = findViewById(R.id.lblSecondaryText);
        initSecondaryText();

        _formLayout = findViewById(R.id.form_container);
        _uiLoading = findViewById(R.id.progress);

        init(context);
    }

    /**
     * Returns to idle (not loading, confirm visible, no error, field marks cleared) before the
     * subclass prepares its fields.
     */
    final void show() {
        resetUiState();
        onShow();
    }

    /**
     * Ends loading with a visible error. Marks set by validation stay, so the message and the
     * marked field show together.
     */
    final void showMessage(@StringRes int stringRes) {
        _loading = false;
        _lblErrorMessage.setText(stringRes);
        _lblErrorMessage.setVisibility(VISIBLE);
        _aniLoading.setVisibility(INVISIBLE);
        _btnConfirm.setVisibility(VISIBLE);
    }

    final void showMessage(String message) {
        _loading = false;
        _lblErrorMessage.setText(message);
        _lblErrorMessage.setVisibility(VISIBLE);
        _aniLoading.setVisibility(INVISIBLE);
        _btnConfirm.setVisibility(VISIBLE);
    }

    /**
     * Clears field marks through the subclass hook, so a new attempt starts without stale errors.
     */
    final void showLoading() {
        _loading = true;
        _lblErrorMessage.setVisibility(INVISIBLE);
        _btnConfirm.setVisibility(INVISIBLE);
        playStartAnimation();
        resetTextFieldErrors();
    }

    final void stopLoading() {
        _loading = false;
        _lblErrorMessage.setVisibility(INVISIBLE);
        _aniLoading.setVisibility(INVISIBLE);
        _btnConfirm.setVisibility(VISIBLE);
        resetTextFieldErrors();
    }

    public void onAccountVerificationSuccess() {
        // optional to override
    }

    /**
     * Independent of the confirm loading state. Enabling hides the form and plays the spinner;
     * disabling only hides the spinner and shows the form. The load-error panel is hidden either
     * way.
     */
    final void setUiLoading(boolean enabled) {
        _lytViewContainer.setVisibility(enabled ? INVISIBLE : VISIBLE);
        _lytLoadError.setVisibility(INVISIBLE);

        if (enabled) {
            _uiLoading.playAnimation();
        }
        _uiLoading.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    /**
     * Replaces the form and spinner with the error panel, whose retry button calls onReloadUi.
     */
    final void showLoadError(String errorMessage) {
        _lytViewContainer.setVisibility(INVISIBLE);
        _uiLoading.setVisibility(INVISIBLE);
        _lytLoadError.setVisibility(VISIBLE);
        _lblLoadErrorMessage.setText(errorMessage);
    }

    final void showLoadError(@StringRes int errorMessageRes) {
        _lytViewContainer.setVisibility(INVISIBLE);
        _uiLoading.setVisibility(INVISIBLE);
        _lytLoadError.setVisibility(VISIBLE);
        _lblLoadErrorMessage.setText(errorMessageRes);
    }

    final void resetUiState() {
        stopLoading();
    }

    final void successCallback() {
        playEndAnimation();
    }

    /**
     * Unlike the close button, this notifies even while loading.
     */
    final void forceDismissCallback() {
        if (_listener != null) {
            _listener.onDismissClick();
        }
    }

    final void requestVerificationCode(String email) {
        if (_listener != null) {
            _listener.onRequiresVerificationResult(email);
        }
    }

    private void initSecondaryText() {
        final SpannableString spannableString = initSecondarySpannableText(secondaryTextClickListener);
        // A null return leaves the secondary line as the layout has it. LinkMovementMethod
        // delivers taps to the ClickableSpan, and the transparent highlight keeps the tapped span
        // unshaded.
        if (spannableString == null) {
            return;
        }
        _lblSecondaryText.setText(spannableString);
        _lblSecondaryText.setMovementMethod(LinkMovementMethod.getInstance());
        _lblSecondaryText.setHighlightColor(Color.TRANSPARENT);
    }

    protected abstract SpannableString initSecondarySpannableText(ClickableSpan clickListener);

    protected abstract void onShow();

    protected abstract void onDismiss();

    protected abstract void onSecondaryTextClick();

    protected abstract void init(Context context);

    protected abstract boolean validateFields();

    protected abstract void startTask();

    protected abstract void onReloadUi();

    protected abstract void resetTextFieldErrors();

    public final void setOnResultListener(OnResultListener listener) {
        _listener = listener;
    }

    final FrameLayout getFormContainerView() {
        return _formLayout;
    }

    final void setConfirmBtnText(String text) {
        _btnConfirm.setText(text);
    }

    final void setConfirmBtnText(@StringRes int stringRes) {
        _btnConfirm.setText(stringRes);
    }

    final void setHeaderText(String text) {
        final TextView header = findViewById(R.id.lblHeader);
        header.setText(text);
    }

    final void setHeaderText(@StringRes int stringRes) {
        final TextView header = findViewById(R.id.lblHeader);
        header.setText(stringRes);
    }

    protected final boolean isValidEmail(String target) {
        final String emailRegex = "\\A[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\Z";
        return target.matches(emailRegex);
    }

    protected final boolean isValidPassword(String target) {
        // Any eight or more characters other than line breaks: "abcdefgh" passes, while the
        // seven-character "abcdefg" fails.
        final String pwRegex = "\\A.{8,}\\Z";
        return target.matches(pwRegex);
    }

    private void playStartAnimation() {
        _aniLoading.setVisibility(VISIBLE);
        // Plays once up to frame ANI_LOOP_END. The end listener then removes itself and loops
        // frames ANI_LOOP_START to ANI_LOOP_END forever. Removing it keeps listeners from piling
        // up over repeated showLoading calls.
        _aniLoading.setMaxFrame(ANI_LOOP_END);
        _aniLoading.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                _aniLoading.removeAllAnimatorListeners();
                _aniLoading.setRepeatCount(LottieDrawable.INFINITE);
                _aniLoading.setMinAndMaxFrame(ANI_LOOP_START, ANI_LOOP_END);
                _aniLoading.playAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        _aniLoading.playAnimation();
    }

    private void playEndAnimation() {
        _aniLoading.setVisibility(VISIBLE);
        // Drops the loop's listeners and repeat, then plays once from the current progress to the
        // end instead of jumping back; at progress 0.3 it runs 0.3 to 1.0.
        _aniLoading.removeAllAnimatorListeners();
        _aniLoading.pauseAnimation();
        _aniLoading.setRepeatCount(0);
        _aniLoading.setMinAndMaxProgress(_aniLoading.getProgress(), 1f);

        _aniLoading.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _aniLoading.removeAllAnimatorListeners();
                // Loading ends before onSuccessResult, so the host sees an idle form.
                stopLoading();

                if (_listener != null) {
                    _listener.onSuccessResult();
                }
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
     * Events sent to the host: secondary text taps, a sign-up that needs verification (with its
     * email), dismiss requests, and a completed success.
     */
    public interface OnResultListener {
        void onSecondaryTextClickResult();

        void onRequiresVerificationResult(String email);

        void onDismissClick();

        void onSuccessResult();
    }
}
