/*
 * Shows a two-step dialog for changing the signed-in user's password: a form with current and new
 * password fields, then a confirmation view. Opening the dialog resets the form. Confirm runs
 * local checks, then calls PaletteApi.changePassword while the confirm button is swapped for a
 * looping animation. On success the animation plays to its end and the dialog switches to the
 * confirmation view, whose button notifies the listener and dismisses. On failure a message
 * appears under the form. The _loading flag, set while a request runs, makes close, confirm and
 * got-it clicks do nothing.
 */
package com.belrovan.cube.ui.dialog.auth;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;
import com.belrovan.cube.ui.view.FormTextInputLayout;
import com.belrovan.cube.ui.view.UnderlineButton;

import java.util.Objects;

public class ChangePasswordDialog extends Dialog {


    /**
     * Optional receiver of the success callback; it stays null unless setOnTaskCompleteListener is
     * called, and the got-it handler checks for that.
     */
    private OnTaskCompleteListener _listener;

    private View _lytChangeSubInfo;
    private View _lytConfirmSubChange;
    private TextView _lblHeader;
    private View _lytContainer;
    private View _lytLoadError;
    private TextView _lblLoadError;
    private UnderlineButton _btnRetry;
    /**
     * True from the moment a request starts until a message is shown or the button animation
     * stops. Because it is static, its value is shared by every instance of this dialog.
     */
    private static boolean _loading;
    private LottieAnimationView _loadingUi;
    private ImageView _btnClose;
    private FormTextInputLayout _textInputCurrentPassword;
    private FormTextInputLayout _textInputNewPassword;
    private AppCompatEditText _etCurrentPassword;
    private AppCompatEditText _etNewPassword;
    private TextView _lblChangedDesc;
    private TextView _lblErrorMessage;
    private Button _btnConfirm;
    private Button _btnGotIt;
    private LottieAnimationView _loadingConfirmButton;
    private static final int POST_SUCCESS_DURATION = 800;
    /**
     * Frame range that the in-progress button animation repeats after its intro, used by
     * playStartAnimation.
     */
    private static int ANI_LOOP_START = 0;
    private static int ANI_LOOP_END = 19;

    private View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_loading)
                return;
            dismiss();
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_loading)
                return;
            startTask();
        }
    };

    /**
     * Goes back to the form from the load-error panel by running the same reset as show(), which
     * clears both fields.
     */
    private View.OnClickListener retryLoadButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetForm();
        }
    };

    /**
     * Notifies the listener before dismissing, so the listener runs while the dialog is still on
     * screen.
     */
    private View.OnClickListener gotItButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_loading)
                return;

            if (_listener != null)
                _listener.onSuccess();

            dismiss();
        }
    };

    public ChangePasswordDialog(Context context) {
        super(context, R.style.AppTheme_Dialog);
        setContentView(R.layout.dialog_change_password);

        // The window can be null, so the slide-up animation and 50% dim are applied only when one
        // exists.
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            getWindow().setDimAmount(0.5f);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        _btnClose = findViewById(R.id.btnClose);
        _btnClose.setOnClickListener(closeButtonClickListener);

        _lytChangeSubInfo = findViewById(R.id.lytChangeSubInfo);
        _lytConfirmSubChange = findViewById(R.id.lytConfirmSubChanges);
        _lblHeader = findViewById(R.id.lblHeader);
        _lytContainer = findViewById(R.id.lyt_form);
        _lytLoadError = findViewById(R.id.lytLoadError);
        _lblLoadError = findViewById(R.id.lblLoadErrorMessage);
        _btnRetry = findViewById(R.id.btnRetry);
        _loadingUi = findViewById(R.id.progress);
        _textInputCurrentPassword = findViewById(R.id.textInputCurrentPassword);
        _textInputNewPassword = findViewById(R.id.textInputNewPassword);
        _etCurrentPassword = findViewById(R.id.etCurrentPassword);
        _etNewPassword = findViewById(R.id.etNewPassword);
        _lblChangedDesc = findViewById(R.id.lblChangedDesc);
        _lblErrorMessage = findViewById(R.id.lbl_error_message);
        _btnConfirm = findViewById(R.id.btnConfirm);
        _btnGotIt = findViewById(R.id.btnGotIt);
        _btnConfirm.setOnClickListener(confirmClickListener);
        _btnGotIt.setOnClickListener(gotItButtonClickListener);
        _loadingConfirmButton = findViewById(R.id.aniLoading);
        _btnRetry.setOnClickListener(retryLoadButtonClick);
        // Both fields are single-line and masked, and use the same font loaded from the app's
        // assets.
        _etCurrentPassword.setSingleLine(true);
        _etCurrentPassword.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Graphik-Medium.otf"));
        _etCurrentPassword.setTransformationMethod(new PasswordTransformationMethod());
        _etNewPassword.setSingleLine(true);
        _etNewPassword.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Graphik-Medium.otf"));
        _etNewPassword.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    public void show() {
        super.show();
        // The form is reset only after super.show(), so each showing starts empty, even when the
        // dialog object is reused.
        resetForm();
    }

    private void setDialogHeader(int resId) {
        _lblHeader.setText(resId);
    }

    private void resetForm() {
        PaletteApi api = PaletteApi.get(getContext());
        // Without a signed-in user there is no account to change, so the dialog closes at once.
        if (!api.isSignedIn()) {
            dismiss();
            return;
        }
        showConfirmUi(false);
        setUiLoading(false);
        // getText() is wrapped in requireNonNull, so a null Editable throws here instead of
        // failing silently.
        Objects.requireNonNull(_etCurrentPassword.getText()).clear();
        Objects.requireNonNull(_etNewPassword.getText()).clear();
    }

    /**
     * Flips the dialog between its two states. true gives the confirmation header, the
     * confirmation layout and the got-it button, and hides the close icon. false restores the form
     * and the confirm button.
     */
    private void showConfirmUi(boolean show) {
        setDialogHeader(show ? R.string.confirmation : R.string.change_password);
        _btnClose.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        _lytChangeSubInfo.setVisibility(show ? View.GONE : View.VISIBLE);
        _lytConfirmSubChange.setVisibility(show ? View.VISIBLE : View.GONE);
        _btnConfirm.setVisibility(show ? View.GONE : View.VISIBLE);
        _btnGotIt.setVisibility(!show ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows an inline error and ends the loading state: it clears _loading, hides the button
     * animation and restores the confirm button. The overload below does the same with literal
     * text.
     */
    final void showMessage(int resId) {
        _loading = false;
        _lblErrorMessage.setText(resId);
        _lblErrorMessage.setVisibility(View.VISIBLE);
        _loadingConfirmButton.setVisibility(View.INVISIBLE);
        _btnConfirm.setVisibility(View.VISIBLE);
    }

    final void showMessage(String msg) {
        _loading = false;
        _lblErrorMessage.setText(msg);
        _lblErrorMessage.setVisibility(View.VISIBLE);
        _loadingConfirmButton.setVisibility(View.INVISIBLE);
        _btnConfirm.setVisibility(View.VISIBLE);
    }

    /**
     * Switches between the full-panel spinner and the form. The load-error panel is hidden in both
     * cases.
     */
    final void setUiLoading(boolean loading) {
        if (loading)
            _loadingUi.playAnimation();

        _loadingUi.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        _lytContainer.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        _lytLoadError.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces both the form and the spinner with the load-error panel and its retry button. The
     * overload below does the same with a string resource.
     */
    final void showLoadError(String error) {
        _lytContainer.setVisibility(View.INVISIBLE);
        _loadingUi.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);
        _lblLoadError.setText(error);
    }

    final void showLoadError(int error) {
        _lytContainer.setVisibility(View.INVISIBLE);
        _loadingUi.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);
        _lblLoadError.setText(error);
    }

    /**
     * Marks a request as running. From here, close, confirm and got-it clicks are ignored until
     * showMessage or stopButtonLoading clears the flag.
     */
    private void showButtonLoading() {
        _loading = true;
        _btnConfirm.setVisibility(View.INVISIBLE);
        _lblErrorMessage.setVisibility(View.INVISIBLE);
        playStartAnimation(_loadingConfirmButton);
    }

    private void stopButtonLoading() {
        _loading = false;
        _loadingConfirmButton.setVisibility(View.INVISIBLE);
        _btnConfirm.setVisibility(View.VISIBLE);
    }

    /**
     * Checks in a fixed order and stops at the first failure, marking that field and showing its
     * message. Empty current, then empty new, then the length rule on each. A 7-character current
     * password is reported as incorrect without any network call.
     */
    private boolean validFields() {
        if (String.valueOf(_etCurrentPassword.getText()).isEmpty()) {
            _textInputCurrentPassword.enableError(true);
            showMessage(R.string.change_password_no_password);
            return false;
        }
        if (String.valueOf(_etNewPassword.getText()).isEmpty()) {
            _textInputNewPassword.enableError(true);
            showMessage(R.string.change_password_no_new_password);
            return false;
        }

        if (!isValidPassword(String.valueOf(_etCurrentPassword.getText()))) {
            _textInputCurrentPassword.enableError(true);
            showMessage(R.string.change_password_incorrect_password);
            return false;
        }

        if (!isValidPassword(String.valueOf(_etNewPassword.getText()))) {
            _textInputNewPassword.enableError(true);
            showMessage(R.string.change_password_invalid_new_password);
            return false;
        }
        return true;
    }

    // At least 8 characters
    protected final boolean isValidPassword(String password) {
        // The dot skips line terminators, so the string needs 8 or more of them: "abcd1234" passes
        // and "abcd123" fails. \A and \Z anchor the whole input.
        return password.matches("\\A.{8,}\\Z");
    }

    /**
     * Invalid input never reaches the API. Its error message is already shown by validFields.
     */
    private void startTask() {
        if (!validFields())
            return;

        showButtonLoading();
        PaletteApi.get(getContext())
                .changePassword(String.valueOf(_etCurrentPassword.getText()), String.valueOf(_etNewPassword.getText()), new PaletteApi.OnCompleteListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        showPasswordChangedMessage();
                        // Passes false so the dialog stays open for the confirmation view instead
                        // of closing when the animation finishes.
                        playEndAnimation(_loadingConfirmButton, false);
                    }

                    @Override
                    public void onFailure(PaletteApiError error) {
                        // NETWORK_ERROR and INVALID_OLD_PASSWORD get their own messages. Any other
                        // code is logged and shown as a generic error. Each branch goes through
                        // showMessage, which ends the loading state.
                        if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                            showMessage(R.string.network_error_message);
                        } else if (error.code.equals(PaletteApiError.Code.INVALID_OLD_PASSWORD)) {
                            showMessage(R.string.change_password_incorrect_password);
                        } else {
                            Log.i("Cube-" + ChangePasswordDialog.class.getSimpleName(), "Error changing password: " + error.code);
                            showMessage(R.string.something_went_wrong);
                        }
                    }

                });
    }

    private void showPasswordChangedMessage() {
        _lblChangedDesc.setText(R.string.change_password_update_success);
    }

    /**
     * Plays an intro from frame 0 up to ANI_LOOP_END once. When it ends, the listener removes
     * itself and restarts the view looping frames ANI_LOOP_START to ANI_LOOP_END forever, until
     * playEndAnimation takes over.
     */
    private void playStartAnimation(final LottieAnimationView loadingAni) {
        loadingAni.setVisibility(View.VISIBLE);
        loadingAni.setProgress(0.0f);
        loadingAni.setMaxFrame(ANI_LOOP_END);
        loadingAni.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener must remove itself first. Otherwise every end of the looping
                // playback would call this method again and restart the loop.
                loadingAni.removeAllAnimatorListeners();
                loadingAni.setRepeatCount(LottieDrawable.INFINITE);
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

    /**
     * Ends the loop without a jump. It drops the loop listener, pauses, sets a single play, and
     * limits playback to the range from the current progress to the end. For example, paused at
     * 0.3, it plays from 0.3 to 1.0 once.
     */
    private void playEndAnimation(final LottieAnimationView loadingAni, final boolean dismissOnSuccess) {
        loadingAni.setVisibility(View.VISIBLE);
        loadingAni.removeAllAnimatorListeners();
        loadingAni.pauseAnimation();
        loadingAni.setRepeatCount(0);
        // Reading getProgress() after pauseAnimation keeps the frame where the loop stopped as the
        // starting point.
        loadingAni.setMinAndMaxProgress(loadingAni.getProgress(), 1.0f);
        loadingAni.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restoring the confirm button and then showing the confirmation UI leaves the
                // confirm button hidden again, with got-it visible in its place.
                loadingAni.removeAllAnimatorListeners();
                stopButtonLoading();
                showConfirmUi(true);
                if (dismissOnSuccess)
                    dismiss();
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
     * Replaces any earlier listener. Only one listener is kept, and passing null turns the
     * notification off.
     */
    public final void setOnTaskCompleteListener(OnTaskCompleteListener listener) {
        _listener = listener;
    }

    /**
     * Callback run when the user acknowledges a successful password change with the got-it button.
     */
    public interface OnTaskCompleteListener {
        void onSuccess();
    }
}
