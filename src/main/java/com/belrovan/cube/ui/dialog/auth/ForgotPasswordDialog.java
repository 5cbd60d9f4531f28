/*
 * Shows a slide-up dialog where the user enters a reset code and a new password for an email
 * passed in through show(String), and can also ask for a new code. Confirm validates the fields
 * locally and then calls PaletteApi.resetPassword; resend calls requestResetPassword. While either
 * request runs, the static _loading flag makes the close, confirm and resend buttons ignore
 * clicks. A Lottie spinner replaces the pressed button: it loops until the reply arrives, then
 * plays to its last frame before the buttons come back. A successful reset dismisses the dialog; a
 * resend leaves it open.
 */
package com.belrovan.cube.ui.dialog.auth;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;
import com.belrovan.cube.ui.view.FormTextInputLayout;

public class ForgotPasswordDialog extends Dialog {

	/**
	 * Frame range of the spinner's waiting loop; the start animation first runs up to ANI_LOOP_END
	 * and then repeats this range.
	 */
	private static int ANI_LOOP_START = 0, ANI_LOOP_END = 19;

	private ImageView _btnClose;
	private View _btnConfirm;
	private View _btnResend;

	private TextView _lblErrorMessage;

	private LottieAnimationView _confirmButtonLoading;
	private LottieAnimationView _resendButtonLoading;
	/**
	 * Static, so every instance shares it; show() without an argument reuses the last email given
	 * to show(String).
	 */
	private static String _email;
	private FormTextInputLayout _textInputCode;
	private FormTextInputLayout _textInputPassword;

	private AppCompatEditText _etCode;
	private AppCompatEditText _etPassword;
	/**
	 * Static flag, true from the moment a spinner starts until the end animation finishes or a
	 * message is shown; the click listeners return early while it is set.
	 */
	private static boolean _loading = false;

	public ForgotPasswordDialog(Context context) {
		super(context, R.style.AppTheme_Dialog);
		setContentView(R.layout.dialog_forgot_password);
		if (getWindow() != null) {
			getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
			getWindow().setDimAmount(0.5f);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		init();
	}

	/**
	 * Resets the UI each time the dialog appears, so errors and spinners left from an earlier
	 * session are hidden.
	 */
	@Override
	public void show() {
		super.show();

		resetUiState();
	}

	public void show(String email) {
		_email = email;
		show();
	}

	private void init() {
		_btnClose = findViewById(R.id.btnClose);
		_btnClose.setOnClickListener(closeButtonClickListener);

		_btnConfirm = findViewById(R.id.btnConfirm);
		_btnConfirm.setOnClickListener(confirmClickListener);

		_btnResend = findViewById(R.id.btnResend);
		_btnResend.setOnClickListener(resendClickListener);

		_lblErrorMessage = findViewById(R.id.lbl_error_message);

		_etCode = findViewById(R.id.itemCode);
		_etPassword = findViewById(R.id.itemPassword);

		_etCode.setSingleLine(true);
		_etPassword.setSingleLine(true);

		_textInputCode = findViewById(R.id.textInput_code);
		_textInputPassword = findViewById(R.id.textInput_password);

		_confirmButtonLoading = findViewById(R.id.aniLoading);
		_resendButtonLoading = findViewById(R.id.resendLoading);
	}

	/**
	 * Clears _loading and hides every error and spinner, leaving both buttons visible.
	 */
	private void resetUiState() {
		_loading = false;
		_lblErrorMessage.setVisibility(View.INVISIBLE);
		_textInputCode.enableError(false);
		_textInputPassword.enableError(false);
		_confirmButtonLoading.setVisibility(View.INVISIBLE);
		_btnConfirm.setVisibility(View.VISIBLE);
		_resendButtonLoading.setVisibility(View.INVISIBLE);
		_btnResend.setVisibility(View.VISIBLE);
	}

	/**
	 * Ends any loading state and shows the text in the error label, putting both buttons back in
	 * place of their spinners.
	 */
	private void showMessage(int messageResId) {
		_loading = false;
		_lblErrorMessage.setText(messageResId);
		_lblErrorMessage.setVisibility(View.VISIBLE);
		stopConfirmButtonLoading();
		stopResendButtonLoading();
		_btnConfirm.setVisibility(View.VISIBLE);
	}

	private void showMessage(String message) {
		_loading = false;
		_lblErrorMessage.setText(message);
		_lblErrorMessage.setVisibility(View.VISIBLE);
		stopConfirmButtonLoading();
		stopResendButtonLoading();
	}


	/**
	 * Sets _loading before the request goes out, so further taps are ignored, and clears old
	 * errors.
	 */
	private void showConfirmButtonLoading() {
		_loading = true;
		_lblErrorMessage.setVisibility(View.INVISIBLE);
		_textInputCode.enableError(false);
		_textInputPassword.enableError(false);
		_btnConfirm.setVisibility(View.INVISIBLE);
		playStartAnimation(_confirmButtonLoading);
	}

	private void stopConfirmButtonLoading() {
		_btnConfirm.setVisibility(View.VISIBLE);
		_confirmButtonLoading.setVisibility(View.INVISIBLE);
	}

	private void showResendButtonLoading() {
		_loading = true;
		_lblErrorMessage.setVisibility(View.INVISIBLE);
		_textInputCode.enableError(false);
		_textInputPassword.enableError(false);
		_btnResend.setVisibility(View.INVISIBLE);
		playStartAnimation(_resendButtonLoading);
	}

	private void stopResendButtonLoading() {
		_btnResend.setVisibility(View.VISIBLE);
		_resendButtonLoading.setVisibility(View.INVISIBLE);
	}

	/**
	 * Called only after confirmClickListener has checked the fields; it reads the text again to
	 * build the request.
	 */
	private void startResetPasswordTask() {

		showConfirmButtonLoading();

		String code = String.valueOf(_etCode.getText());
		String password = String.valueOf(_etPassword.getText());


		PaletteApi.get(getContext()).resetPassword(_email, password, code, new PaletteApi.OnCompleteListener<Void>() {

			@Override
			public void onSuccess(Void result) {
				playEndAnimation(_confirmButtonLoading, true);
			}

			@Override
			public void onFailure(PaletteApiError error) {
				// An invalid code and a rate limit get their own messages; any other error code
				// gets a generic one.
				if (error.code.equals(PaletteApiError.Code.INVALID_CODE)) {
					showMessage(R.string.reset_password_invalid_code);
				} else if (error.code.equals(PaletteApiError.Code.LIMIT_EXCEEDED)) {
					showMessage(R.string.server_request_limit_exceed);
				} else {
					showMessage(R.string.something_went_wrong);
				}
			}

		});

	}

	/**
	 * On success the end animation runs without dismissing, so the user stays in the dialog to
	 * enter the new code.
	 */
	private void startResendTask() {

		showResendButtonLoading();

		PaletteApi.get(getContext()).requestResetPassword(_email, new PaletteApi.OnCompleteListener<Void>() {

			@Override
			public void onSuccess(Void result) {
				playEndAnimation(_resendButtonLoading, false);
			}

			@Override
			public void onFailure(PaletteApiError error) {
				if (error.code.equals(PaletteApiError.Code.LIMIT_EXCEEDED)) {
					showMessage(R.string.server_request_limit_exceed);
				}
				else if (error.code.equals(PaletteApiError.Code.AUTH_GATEWAY)) {
					playEndAnimation(_resendButtonLoading, false);
				}
				else {
					showMessage(R.string.something_went_wrong);
				}
			}

		});
	}

	private View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (_loading) {
				return;
			}

			dismiss();
		}
	};

	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (_loading) {
				return;
			}

			String code = String.valueOf(_etCode.getText());
			String password = String.valueOf(_etPassword.getText());

			// Checks run in order, so only the first failure is reported; with both fields empty,
			// only the password error appears.
			if (password.isEmpty()) {
				_textInputPassword.enableError(true);
				showMessage(R.string.sign_up_no_password);
			} else if (code.isEmpty()) {
				_textInputCode.enableError(true);
				showMessage(R.string.reset_password_code_missing);
			} else if (!isValidPassword(password)) {
				_textInputPassword.enableError(true);
				showMessage(R.string.sign_up_invalid_password);
			} else {
				startResetPasswordTask();
			}
		}
	};

	private View.OnClickListener resendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (_loading) {
				return;
			}

			startResendTask();
		}
	};

	/**
	 * Needs eight or more characters, none of them a line break, since . does not match line
	 * terminators; "abcdefg" (7) fails and "abcdefgh" passes.
	 */
	private boolean isValidPassword(final String password) {
		return password.matches("\\A.{8,}\\Z");
	}

	/**
	 * Plays from progress 0 up to ANI_LOOP_END once; when that pass ends, the listener removes
	 * itself and restarts the same range with infinite repeat.
	 */
	private void playStartAnimation(LottieAnimationView loadingAni) {
		loadingAni.setVisibility(View.VISIBLE);
		loadingAni.setProgress(0);
		loadingAni.setMaxFrame(ANI_LOOP_END);
		loadingAni.addAnimatorListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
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
	 * Drops the looping listener, stops repeating and plays from the current progress to the end
	 * (1f). Only when that finishes are _loading, both buttons and, if asked, dismissal handled.
	 */
	private void playEndAnimation(LottieAnimationView loadingAni, boolean onSuccessDismiss) {
		loadingAni.setVisibility(View.VISIBLE);
		loadingAni.removeAllAnimatorListeners();
		loadingAni.pauseAnimation();
		loadingAni.setRepeatCount(0);
		loadingAni.setMinAndMaxProgress(loadingAni.getProgress(), 1f);
		loadingAni.addAnimatorListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				loadingAni.removeAllAnimatorListeners();
				_loading = false;
				stopConfirmButtonLoading();
				stopResendButtonLoading();
				if (onSuccessDismiss) {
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

}
