/*
 * Informational dialog built on UserManagementDialog. It inflates a confirmation layout into the
 * form container and sets the header and button text, and it has no fields to check. Most hooks
 * are empty, and startTask only dismisses the dialog.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;

import com.belrovan.cube.R;

public class CheckoutConfirmationForm extends UserManagementDialog {
	public CheckoutConfirmationForm(Context context) {
		super(context);
	}

	@Override
	protected void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_checkout_confirmation_form, getFormContainerView(), true);

		setHeaderText(R.string.checkout_confirmation_dialog_header);
		setConfirmBtnText(R.string.got_it);
	}

	@Override
	protected boolean validateFields() {
		// There are no input fields, so validation always passes.
		return true;
	}

	@Override
	protected void onReloadUi() {

	}

	@Override
	protected void resetTextFieldErrors() {

	}

	@Override
	protected void startTask() {
		// There is no work to run, so the task step dismisses the dialog through
		// forceDismissCallback.
		forceDismissCallback();
	}

	@Override
	protected void onShow() {

	}

	@Override
	protected void onDismiss() {

	}

	@Override
	protected void onSecondaryTextClick() {

	}

	@Override
	protected SpannableString initSecondarySpannableText(final ClickableSpan onSpanClick) {
		return null;
	}
}
