/*
 * Runs a non-cancelable modal flow that takes the user through sign-in or sign-up, then a
 * subscription checkout and a checkout confirmation, all as pages of one pager built in the
 * constructor. Each form reports back through one of the listener fields declared below. Those
 * listeners either move the pager to another page or dismiss, and they compare against the static
 * target page set by show(target). Results go out through the caller's sign-in, subscription and
 * payment-action listeners, and the caller feeds the payment outcome back through
 * onStripePaymentResultCallback. The verification and forgot-password dialogs are created on first
 * use and then reused.
 */
package com.belrovan.cube.ui.dialog.auth;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.ui.view.AuthenticationPager;
import com.belrovan.cube.ui.view.CheckoutConfirmationForm;
import com.belrovan.cube.ui.view.CheckoutForm;
import com.belrovan.cube.ui.view.SignInForm;
import com.belrovan.cube.ui.view.SignUpForm;
import com.belrovan.cube.ui.view.UserManagementDialog;
import com.belrovan.cube.util.StripeApiHelper;

public class AuthenticationDialog extends Dialog {

    //region Declarations: Private Variables
    private OnSignInSuccessListener _signInSuccessListener;
    /**
     * Called when a subscription is done. That happens either when the confirmation page closes,
     * or when a sign-in finds the account already has pantone permission.
     */
    private OnSubscriptionSuccessListener _subscriptionSuccessListener;
    /**
     * Receives checkout payments that need an extra action. While it is null those events are
     * dropped.
     */
    private OnPaymentRequiresActionListener _paymentRequiresActionListener;
    private AuthenticationPager _pager;
    private SignInForm _signInForm;
    private SignUpForm _signUpForm;
    private CheckoutForm _checkoutForm;
    private CheckoutConfirmationForm _checkoutConfirmationForm;
    /**
     * Created on first verification request and shared by both the sign-in and sign-up handlers,
     * which each install their own result listener before showing it.
     */
    private VerifyAccountDialog _verificationDialog;
    private ForgotPasswordDialog _forgotPasswordDialog;
    //endregion

    private static AuthenticationPager.AuthenticationPage _targetPage; // Used to determine whether it should go to the next page or not

    /**
     * Order matters here: the forms must exist before their listeners are wired and before the
     * pager is built from them, and setContentView must run before findViewById can find the pager
     * container.
     */
    public AuthenticationDialog(Context context) {
        super(context, R.style.AppTheme_Dialog);
        setContentView(R.layout.dialog_authentication);
        // Back presses do not close the dialog, so only the form listeners below end the flow
        // through dismiss().
        setCancelable(false);

        // getWindow() can return null, so window styling is applied only when a window exists.
        if(getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            getWindow().setDimAmount(0.5f);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // region Private Variables Initialization
        _signInForm = new SignInForm(context);
        _signUpForm = new SignUpForm(context);
        _checkoutForm = new CheckoutForm(context);
        _checkoutConfirmationForm = new CheckoutConfirmationForm(context);
        // endregion

        _signInForm.setOnResultListener(onSignInFormResultListener);
        // Only the sign-in form offers a forgot-password request.
        _signInForm.setForgotPasswordRequestListener(onForgotPasswordRequestListener);
        _signUpForm.setOnResultListener(onSignUpFormResultListener);
        _checkoutForm.setOnResultListener(onSubscriptionFormResultListener);
        _checkoutForm.setOnPaymentRequiresActionListener(onPaymentRequiresActionListener);
        _checkoutConfirmationForm.setOnResultListener(onCheckoutConfirmationFormResultListener);

        // The pager receives all four forms, and each page is then selected by its
        // AuthenticationPage value.
        _pager = new AuthenticationPager(context, _signInForm, _signUpForm, _checkoutForm, _checkoutConfirmationForm);
        ((FrameLayout)findViewById(R.id.lytAuthPagerContainer)).addView(_pager);
    }


    /**
     * The start page is chosen after super.show(): a signed-out user sees SignIn, and a signed-in
     * user goes straight to Subscription. show(target) also ends up here.
     */
    @Override
    public void show() {
        super.show();

        if(!PaletteApi.get(getContext()).isSignedIn()) {
            _pager.setCurrentItem(AuthenticationPager.AuthenticationPage.SignIn);
        }
        else {
            _pager.setCurrentItem(AuthenticationPager.AuthenticationPage.Subscription);
        }
    }

    /**
     * Shows the sign in dialog. The target page where the dialog will stop before dismissing. For Example, if the target
     * page is SignIn, and the page is currently SignIn, once the sign in is complete it will be dismissed, since
     * it has reached its target page.
     * @param target
     */
    public void show(AuthenticationPager.AuthenticationPage target) {
        // The target is stored in a static field, so it is shared by every instance and keeps its
        // value until the next show(target) call.
        _targetPage = target;
        show();
    }

    /**
     * Passes the product code straight to the checkout form, which holds the chosen plan.
     */
    public final void setSubscriptionTargetPlan(String productCode) {
        _checkoutForm.setSubscriptionTargetPlan(productCode);
    }

    //region Methods: Public
    public void onStripePaymentResultCallback(StripeApiHelper.StripeApiError error) {
        // The caller relays the outcome of the action raised through
        // _paymentRequiresActionListener, and the checkout form handles it.
        _checkoutForm.onStripePaymentResultCallback(error);
    }

    public final void setOnSignInSuccessListener(OnSignInSuccessListener listener) {
        _signInSuccessListener = listener;
    }

    public final void setOnSubscriptionSuccessListener(OnSubscriptionSuccessListener listener) {
        _subscriptionSuccessListener = listener;
    }

    public final void setOnPaymentRequiresActionListener(OnPaymentRequiresActionListener listener) {
        _paymentRequiresActionListener = listener;
    }
    //endregion

    //region Methods: Implementation
    private final UserManagementDialog.OnResultListener onSignInFormResultListener = new UserManagementDialog.OnResultListener() {

        @Override
        public void onSuccessResult() {
            // The sign-in listener fires on every successful sign-in, before any dismiss or page
            // change, whatever the target.
            if(_signInSuccessListener != null)
                _signInSuccessListener.onSuccess();

            // This comparison relies on toInt() ordering pages by their place in the flow. No
            // target (the plain show()) or one at or below SignIn ends the flow once signed in; a
            // later target such as Subscription carries on.
            if(_targetPage == null || _targetPage.toInt() <= AuthenticationPager.AuthenticationPage.SignIn.toInt()) {
                dismiss();
            }
            else if(PaletteApi.get(getContext()).hasPantonePermission()) {
                // When the account already has pantone permission, checkout is skipped. For
                // example, with target Subscription the dialog dismisses and then reports
                // subscription success.
                dismiss();

                if(_subscriptionSuccessListener != null)
                    _subscriptionSuccessListener.onSuccess();
            }
            else {
                // Without that permission, the flow continues to the checkout page.
                _pager.setCurrentItem(AuthenticationPager.AuthenticationPage.Subscription);
            }
        }

        @Override
        public void onDismissClick() {
            dismiss();
        }

        @Override
        public void onSecondaryTextClickResult() {
            _pager.setCurrentItem(AuthenticationPager.AuthenticationPage.SignUp);
        }

        @Override
        public void onRequiresVerificationResult(String email) {
            // The verification dialog is created once and reused. The field is shared with the
            // sign-up listener, so each form sets its own result listener when it asks.
            if(_verificationDialog == null) {
                _verificationDialog = new VerifyAccountDialog(getContext());
            }
            // The listener is replaced on each request because the dialog instance is shared with
            // the sign-up path.
            _verificationDialog.setOnResultListener(new VerifyAccountDialog.OnResultListener() {
                @Override
                public void onSuccessResult() {
                    _signInForm.onAccountVerificationSuccess();
                }

                @Override
                public void onDismissClick() {
                    // Closing verification from the sign-in path also closes this dialog, whereas
                    // the sign-up path ignores that close.
                    dismiss();
                }
            });

            // This path passes true, while the sign-up path passes false.
            _verificationDialog.show(email, true);
        }
    };

    private final UserManagementDialog.OnResultListener onSignUpFormResultListener = new UserManagementDialog.OnResultListener() {

        @Override
        public void onSuccessResult() {
            if(_signInSuccessListener != null)
                _signInSuccessListener.onSuccess();

            // Unlike sign-in, there is no permission check here, so any target later than SignIn
            // always moves on to Subscription.
            if(_targetPage == null || _targetPage.toInt() <= AuthenticationPager.AuthenticationPage.SignIn.toInt()) {
                dismiss();
            }
            else {
                _pager.setCurrentItem(AuthenticationPager.AuthenticationPage.Subscription);
            }
        }

        @Override
        public void onDismissClick() {
            dismiss();
        }

        @Override
        public void onSecondaryTextClickResult() {
            _pager.setCurrentItem(AuthenticationPager.AuthenticationPage.SignIn);
        }

        @Override
        public void onRequiresVerificationResult(String email) {
            if(_verificationDialog == null) {
                _verificationDialog = new VerifyAccountDialog(getContext());
            }
            _verificationDialog.setOnResultListener(new VerifyAccountDialog.OnResultListener() {
                @Override
                public void onSuccessResult() {
                    _signUpForm.onAccountVerificationSuccess();
                }

                @Override
                public void onDismissClick() {

                }
            });

            _verificationDialog.show(email, false);
        }
    };

    private final UserManagementDialog.OnResultListener onSubscriptionFormResultListener = new UserManagementDialog.OnResultListener() {
        @Override
        public void onSuccessResult() {
            // The pager moves to the confirmation page first, then the checkout form is told it is
            // finished. The checkout form gets onDismiss both on success and on close.
            _pager.setCurrentItem(AuthenticationPager.AuthenticationPage.CheckoutConfirmation);
            _checkoutForm.onDismiss();
        }

        @Override
        public void onDismissClick() {
            // Closing the checkout ends the flow without reporting subscription success.
            dismiss();
            _checkoutForm.onDismiss();
        }

        @Override
        public void onSecondaryTextClickResult() {
            // Do nothing...
        }

        @Override
        public void onRequiresVerificationResult(String email) {
            // Do nothing...
        }
    };

    private final CheckoutForm.OnSubscriptionPaymentRequiresActionListener onPaymentRequiresActionListener = new CheckoutForm.OnSubscriptionPaymentRequiresActionListener() {
        @Override
        public void onPaymentAction(String clientSecret, String paymentIntentID) {
            // Forwards the client secret and payment intent ID unchanged.
            if(_paymentRequiresActionListener != null)
                _paymentRequiresActionListener.onRequiresAction(clientSecret, paymentIntentID);
        }
    };


    private final UserManagementDialog.OnResultListener onCheckoutConfirmationFormResultListener = new UserManagementDialog.OnResultListener() {
        @Override
        public void onSuccessResult() {
            // In this class the confirmation page is only set from the checkout success handler,
            // so both of its exits report subscription success.
            dismiss();

            if(_subscriptionSuccessListener != null)
                _subscriptionSuccessListener.onSuccess();
        }

        @Override
        public void onDismissClick() {
            dismiss();

            if(_subscriptionSuccessListener != null)
                _subscriptionSuccessListener.onSuccess();
        }

        @Override
        public void onSecondaryTextClickResult() {
            // Do nothing...
        }

        @Override
        public void onRequiresVerificationResult(String email) {
            // Do nothing...
        }
    };

    private final SignInForm.OnForgotPasswordRequestListener onForgotPasswordRequestListener = new SignInForm.OnForgotPasswordRequestListener() {
        @Override
        public void onForgotPassword(String email) {
            // Created once and reused, and opened prefilled with the email from the sign-in form.
            if(_forgotPasswordDialog == null) {
                _forgotPasswordDialog = new ForgotPasswordDialog(getContext());
            }

            _forgotPasswordDialog.show(email);
        }
    };
    //endregion

    //region Interfaces
    public interface OnSubscriptionSuccessListener {
        void onSuccess();
    }

    public interface OnSignInSuccessListener {
        void onSuccess();
    }

    /**
     * Raised when a checkout payment needs an extra step before it can finish. The caller must
     * later pass the outcome to onStripePaymentResultCallback.
     */
    public interface OnPaymentRequiresActionListener {
        void onRequiresAction(String clientSecret, String paymentIntentID);
    }
    //endregion

}
