/*
 * Sign-in body of a UserManagementDialog. init inflates the email and password fields into the
 * base form container, validateFields checks them, and startTask sends them to PaletteApi.signIn.
 * One shared listener handles sign-in results: it reports success, maps known error codes to
 * messages, or requests a verification code when the account is unverified, after which
 * onAccountVerificationSuccess repeats the sign-in. A separate forgot-password path validates only
 * the email, shows a loading animation in place of its button, requests a reset, and hands the
 * email to an optional listener.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.airbnb.lottie.LottieAnimationView;
import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;

public class SignInForm extends UserManagementDialog {

    public interface OnForgotPasswordRequestListener {
        void onForgotPassword(String email);
    }

    /**
     * Receives the email when a reset request succeeds or fails with AUTH_GATEWAY; while null,
     * those outcomes produce nothing further from this class.
     */
    private OnForgotPasswordRequestListener _forgotPasswordRequestListener;

    private AppCompatEditText _etEmail;
    private AppCompatEditText _etPassword;

    private FormTextInputLayout _textInputEmail;
    private FormTextInputLayout _textInputPassword;
    private UnderlineButton _btnForgotPassword;
    private LottieAnimationView _forgotButtonLoading;

    public SignInForm(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        // The layout is attached to the container the base class provides, and the field lookups
        // below go through the returned view.
        final View view = LayoutInflater.from(context).inflate(R.layout.layout_signin_form, getFormContainerView(), true);
        _etEmail = view.findViewById(R.id.itemEmail);
        _etPassword = view.findViewById(R.id.itemPassword);
        _etEmail.setSingleLine(true);
        _etPassword.setSingleLine(true);

        _textInputEmail = view.findViewById(R.id.textInput_email);
        _textInputPassword = view.findViewById(R.id.textInput_password);
        // Applies a font from the app assets to the password field, then sets a password
        // transformation so the typed characters are masked.
        _etPassword.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Graphik-Medium.otf"));
        _etPassword.setTransformationMethod(new PasswordTransformationMethod());
        _btnForgotPassword = view.findViewById(R.id.btnForgotPassword);
        _btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPasswordClick();
            }
        });
        _forgotButtonLoading = view.findViewById(R.id.forgotLoading);
        setHeaderText(R.string.sign_in_dialog_header);
        setConfirmBtnText(R.string.sign_in);
    }

    @Override
    protected void onReloadUi() {

    }

    @Override
    protected void onShow() {
        // Each time the dialog is shown, the email is prefilled with the last one PaletteApi
        // remembers and the password is cleared.
        _etEmail.setText(PaletteApi.get(getContext()).lastUsedEmail());
        _etPassword.setText("");
    }

    @Override
    protected void onDismiss() {

    }

    @Override
    protected SpannableString initSecondarySpannableText(ClickableSpan secondaryTextSpan) {
        // The trailing space separates the message from the link, and both spans cover only the
        // sign-up text. For example, a 12-character message plus the space gives spanStart 13, and
        // a 7-character link gives spanEnd 20.
        String secondaryMessage = getContext().getString(R.string.sign_in_no_account_no_btn) + " ";
        String secondarySpanText = getContext().getString(R.string.sign_up);
        final int spanStart = secondaryMessage.length();
        int spanEnd = spanStart + secondarySpanText.length();
        final SpannableString spannableText = new SpannableString(secondaryMessage + secondarySpanText);
        // Both spans share one range: the first makes the link clickable and the second colours it
        // text_main_1.
        spannableText.setSpan(secondaryTextSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_main_1)), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableText;
    }

    @Override
    protected void onSecondaryTextClick() {
    }


    @Override
    protected boolean validateFields() {
        // String.valueOf turns a null Editable into the text "null", which passes the emptiness
        // checks and is left to the format checks.
        final String email = String.valueOf(_etEmail.getText());
        final String password = String.valueOf(_etPassword.getText());
        // Validate fields
        if (email.isEmpty()) {
            _textInputEmail.enableError(true);
            showMessage(R.string.sign_in_no_email);
            return false;
        } else if (password.isEmpty()) {
            _textInputPassword.enableError(true);
            showMessage(R.string.sign_in_no_password);
            return false;
        } else if (!isValidEmail(email)) {
            _textInputEmail.enableError(true);
            showMessage(R.string.sign_up_bad_email);
            return false;
        }

        // Checks run in a fixed order: empty email, empty password, email format, then password
        // format. The first failure flags its field, shows its message and returns, so each
        // attempt shows at most one error.
        if (!isValidPassword(password)) {
            _textInputPassword.enableError(true);
            showMessage(R.string.sign_in_invalid_field);
            return false;
        }

        return true;
    }

    @Override
    protected void startTask() {
        // Sends the current field text; the result arrives in onSignInTaskCompleteListener.
        PaletteApi.get(getContext())
                .signIn(String.valueOf(_etEmail.getText()), String.valueOf(_etPassword.getText()),
                        onSignInTaskCompleteListener);
    }

    @Override
    protected void resetTextFieldErrors() {
        _textInputEmail.enableError(false);
        _textInputPassword.enableError(false);
    }

    @Override
    public void onAccountVerificationSuccess() {
        // Repeats the sign-in once the account is verified, using whatever the fields hold at that
        // moment.
        PaletteApi.get(getContext())
                .signIn(String.valueOf(_etEmail.getText()), String.valueOf(_etPassword.getText()),
                        onSignInTaskCompleteListener);
    }

    /**
     * Shared by startTask and onAccountVerificationSuccess, so both sign-in paths handle results
     * the same way.
     */
    private PaletteApi.OnCompleteListener<Void> onSignInTaskCompleteListener = new PaletteApi.OnCompleteListener<Void>() {
        @Override
        public void onSuccess(Void result) {
            successCallback();
        }

        @Override
        public void onFailure(PaletteApiError error) {
            if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                showMessage(R.string.network_error_message);
            } else if (error.code.equals(PaletteApiError.Code.USER_NOT_AUTHED)) {
                showMessage(R.string.sign_in_invalid_field);
            } else if (error.code.equals(PaletteApiError.Code.USER_UNVERIFIED)) {
                // Only this branch stops the loading state here before asking for a verification
                // code for the entered email; the other branches only show a message.
                stopLoading();
                requestVerificationCode(String.valueOf(_etEmail.getText()));
            } else {
                // Any other code shows the server's own message text.
                showMessage(error.message);
            }
        }
    };


    /**
     * Applies the same email rules as validateFields but skips the password checks, because the
     * forgot-password button needs only the email.
     */
    private boolean validateEmailField() {
        String email = String.valueOf(_etEmail.getText());
        // Validate email
        if (email.isEmpty()) {
            _textInputEmail.enableError(true);
            showMessage(R.string.sign_in_no_email);
            return false;
        } else if (!isValidEmail(email)) {
            _textInputEmail.enableError(true);
            showMessage(R.string.sign_up_bad_email);
            return false;
        }

        return true;
    }

    private void requestResetPassword() {
        // Clears field errors and shows the loading animation before the request, so marks from an
        // earlier failed attempt do not remain.
        resetTextFieldErrors();
        showForgotPasswordLoading();
        PaletteApi.get(getContext())
                .requestResetPassword(String.valueOf(_etEmail.getText()), new PaletteApi.OnCompleteListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        stopForgotPasswordLoading();
                        showForgotPasswordDialog();
                    }

                    @Override
                    public void onFailure(PaletteApiError error) {
                        stopForgotPasswordLoading();
                        if (error.code.equals(PaletteApiError.Code.LIMIT_EXCEEDED)) {
                            showMessage(R.string.server_request_limit_exceed);
                        } else if (error.code.equals(PaletteApiError.Code.USER_UNVERIFIED)) {
                            requestVerificationCode(String.valueOf(_etEmail.getText()));
                        }else if(error.code.equals(PaletteApiError.Code.AUTH_GATEWAY)){
                            stopForgotPasswordLoading();
                            showForgotPasswordDialog();
                        } else {
                            showMessage(R.string.something_went_wrong);
                        }
                    }
                });
    }

    private void showForgotPasswordLoading() {
        _btnForgotPassword.setVisibility(View.INVISIBLE);
        // Restarting from frame 0 makes every request play the animation from its beginning, and
        // the showMessage("") call below clears any earlier message.
        _forgotButtonLoading.setProgress(0);
        _forgotButtonLoading.playAnimation();
        _forgotButtonLoading.setVisibility(View.VISIBLE);
        showMessage("");
    }

    /**
     * Shows the button again and hides the animation; INVISIBLE keeps the space of both views, so
     * the row does not shift.
     */
    private void stopForgotPasswordLoading() {
        _btnForgotPassword.setVisibility(View.VISIBLE);
        _forgotButtonLoading.setVisibility(View.INVISIBLE);
    }

    private void showForgotPasswordDialog() {
        if (_forgotPasswordRequestListener != null) {
            _forgotPasswordRequestListener.onForgotPassword(String.valueOf(_etEmail.getText()));
        }
    }

    /**
     * A click reaches the server only when the email passes validation.
     */
    private void onForgotPasswordClick() {
        if (validateEmailField()) {
            requestResetPassword();
        }
    }

    public void setForgotPasswordRequestListener(OnForgotPasswordRequestListener listener) {
        _forgotPasswordRequestListener = listener;
    }
}
