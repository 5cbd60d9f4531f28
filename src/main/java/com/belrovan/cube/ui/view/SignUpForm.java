/*
 * Sign-up panel built on UserManagementDialog: it fills the shared form container with name, email
 * and password fields, checks them in validateFields, and sends them with PaletteApi.signUp from
 * startTask once the base class is loading. A successful sign-up hands the email on through
 * requestVerificationCode. When the host later calls onAccountVerificationSuccess, the same email
 * and password are used to sign in, and the base class finishes with its success animation. The
 * fields must still hold the typed values at that point, because onShow clears them.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;

public class SignUpForm extends UserManagementDialog {

    private AppCompatEditText _etName;
    private AppCompatEditText _etEmail;
    private AppCompatEditText _etPassword;
    private FormTextInputLayout _textInputName;
    private FormTextInputLayout _textInputEmail;
    private FormTextInputLayout _textInputPassword;

    /**
     * This initializer runs only after the base constructor returns, which is in time because the
     * listener is first read in startTask. On success, loading ends before the host is asked for
     * verification.
     */
    private final PaletteApi.OnCompleteListener<Void> signUpTaskCompleteListener = new PaletteApi.OnCompleteListener<Void>() {
        @Override
        public void onSuccess(Void result) {
            stopLoading();
            requestVerificationCode(String.valueOf(_etEmail.getText()));
        }

        @Override
        public void onFailure(PaletteApiError error) {
            // Network errors and duplicate emails get local strings, and any other code shows the
            // server's own message; every branch goes through showMessage, which also clears the
            // loading flag.
            if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                showMessage(R.string.network_error_message);
            } else if (error.code.equals(PaletteApiError.Code.EMAIL_ALREADY_EXISTS)) {
                showMessage(R.string.sign_up_used_email);
            } else {
                showMessage(error.message);
            }
        }
    };

    public SignUpForm(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        // Runs from the base constructor, before this class's field initializers. The assignments
        // stick because these fields have no initializers of their own.
        final View childRootView = LayoutInflater.from(context).inflate(R.layout.layout_signup_form, getFormContainerView(), true);
        _etEmail = childRootView.findViewById(R.id.itemEmail);
        _etPassword = childRootView.findViewById(R.id.itemPassword);
        _etName = childRootView.findViewById(R.id.itemName);
        _etEmail.setSingleLine(true);
        _etPassword.setSingleLine(true);
        _etName.setSingleLine(true);
        _textInputEmail = childRootView.findViewById(R.id.textInput_email);
        _textInputPassword = childRootView.findViewById(R.id.textInput_password);
        _textInputName = childRootView.findViewById(R.id.textInput_name);
        _etPassword.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Graphik-Medium.otf"));
        _etPassword.setTransformationMethod(new PasswordTransformationMethod());
        setHeaderText(R.string.sign_up_dialog_header);
        setConfirmBtnText(R.string.create_account);
    }

    @Override
    protected void onShow() {
        // Each showing starts with empty fields, which also drops the values
        // onAccountVerificationSuccess would reuse.
        _etName.setText("");
        _etEmail.setText("");
        _etPassword.setText("");
    }

    @Override
    protected void onDismiss() {
    }

    @Override
    protected void onSecondaryTextClick() {
        // no-op
    }

    @Override
    protected SpannableString initSecondarySpannableText(ClickableSpan secondaryTextClickListener) {
        // Called from the base constructor even before init, so it may use only the context and
        // resources, not the text fields. For a 16-character prefix plus the space (17) and a
        // 7-character button text, both spans cover indexes 17 to 24.
        final String prefix = getContext().getString(R.string.sign_up_already_member_no_btn) + " ";
        final String buttonText = getContext().getString(R.string.sign_in);
        final int startIndex = prefix.length();
        final int endIndex = startIndex + buttonText.length();
        final SpannableString spannableString = new SpannableString(prefix + buttonText);
        spannableString.setSpan(secondaryTextClickListener, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_main_1)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    protected boolean validateFields() {
        // The first failure in the order name, email, email format, password, password length
        // marks only its own field. Earlier marks are not cleared here; resetTextFieldErrors
        // clears them from showLoading or stopLoading.
        final String emailStr = String.valueOf(_etEmail.getText());
        final String pwStr = String.valueOf(_etPassword.getText());
        if (String.valueOf(_etName.getText()).isEmpty()) {
            _textInputName.enableError(true);
            showMessage(R.string.sign_up_no_name);
            return false;
        } else if (emailStr.isEmpty()) {
            _textInputEmail.enableError(true);
            showMessage(R.string.sign_up_no_email);
            return false;
        } else if (!isValidEmail(emailStr)) {
            _textInputEmail.enableError(true);
            showMessage(R.string.sign_up_bad_email);
            return false;
        } else if (pwStr.isEmpty()) {
            _textInputPassword.enableError(true);
            showMessage(R.string.sign_up_no_password);
            return false;
        } else if (!isValidPassword(pwStr)) {
            _textInputPassword.enableError(true);
            showMessage(R.string.sign_up_invalid_password);
            return false;
        }
        return true;
    }

    @Override
    protected void startTask() {
        // The fields are read at call time; the confirm handler has already entered the loading
        // state.
        PaletteApi.get(getContext()).signUp(String.valueOf(_etEmail.getText()),
                String.valueOf(_etPassword.getText()),
                String.valueOf(_etName.getText()),
                signUpTaskCompleteListener);
    }

    @Override
    protected void onReloadUi() {
    }

    @Override
    protected void resetTextFieldErrors() {
        _textInputEmail.enableError(false);
        _textInputPassword.enableError(false);
        _textInputName.enableError(false);
    }

    @Override
    public void onAccountVerificationSuccess() {
        // Loading is shown again, and the email and password still in the fields are reused to
        // sign in. Success leads to successCallback; any failure shows one generic message
        // whatever the error code.
        showLoading();
        PaletteApi.get(getContext()).signIn(String.valueOf(_etEmail.getText()),
                String.valueOf(_etPassword.getText()),
                new PaletteApi.OnCompleteListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        successCallback();
                    }

                    @Override
                    public void onFailure(PaletteApiError error) {
                        showMessage(R.string.something_went_wrong);
                    }
                });
    }
}
