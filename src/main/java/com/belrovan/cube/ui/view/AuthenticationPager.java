/*
 * A pager holding four fixed form views: sign up, sign in, checkout and checkout confirmation.
 * setCurrentItem(page) maps the enum to a page index and then calls that form's show(). The
 * adapter hands the pager the same form instances the pager keeps, adding each one on instantiate
 * and removing it on destroy through BasePagerAdapter.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class AuthenticationPager extends LockableWrapContentViewPager {

    private final SignInForm _signInForm;
    private final SignUpForm _signUpForm;
    private final CheckoutForm _subscriptionForm;
    private final CheckoutConfirmationForm _checkoutConfirmationForm;

    /**
     * The index order differs from the enum order (SignUp is 0, SignIn is 1), so pages are mapped
     * by toInt and not by ordinal.
     */
    private static final int SIGN_UP_INDEX = 0;
    private static final int SIGN_IN_INDEX = 1;
    private static final int SUBSCRIPTION_INDEX = 2;
    private static final int CHECKOUT_CONFIRMATION_INDEX = 3;
    private static final int PAGES_COUNT = 4;

    public AuthenticationPager(Context context) {

        // Without injected forms, each constructor builds a fresh set of the four forms from the
        // same context.
        this(context, new SignInForm(context), new SignUpForm(context), new CheckoutForm(context), new CheckoutConfirmationForm(context), null);
    }

    public AuthenticationPager(Context context, AttributeSet attrs) {
        this(context, new SignInForm(context), new SignUpForm(context), new CheckoutForm(context), new CheckoutConfirmationForm(context), attrs);
    }

    public AuthenticationPager(Context context, SignInForm signInForm, SignUpForm signUpForm, CheckoutForm checkoutForm, CheckoutConfirmationForm checkoutConfirmationForm) {

        this(context, signInForm, signUpForm, checkoutForm, checkoutConfirmationForm, null);
    }

    public AuthenticationPager(Context context, SignInForm signInForm, SignUpForm signUpForm, CheckoutForm checkoutForm, CheckoutConfirmationForm checkoutConfirmationForm, AttributeSet attrs) {

        super(context, attrs);

        _signInForm = signInForm;
        _signUpForm = signUpForm;
        _subscriptionForm = checkoutForm;
        _checkoutConfirmationForm = checkoutConfirmationForm;

        setSwipingEnabled(false);
        setWrapToHeightEnabled(false);

        // The adapter gets the same objects as the fields, so the show() calls in setCurrentItem
        // act on the views the pager displays.
        setAdapter(new AuthenticationPagerAdapter(signInForm, signUpForm, checkoutForm, checkoutConfirmationForm));
    }

    public void setCurrentItem(AuthenticationPage page) {
        // The page switches first, and then the matching form is told it is showing.
        super.setCurrentItem(page.toInt());

        switch (page) {
            case SignIn:
                _signInForm.show();
                break;

            case SignUp:
                _signUpForm.show();
                break;

            case Subscription:
                _subscriptionForm.show();
                break;

            case CheckoutConfirmation:
                _checkoutConfirmationForm.show();
                break;
        }
    }

    private static class AuthenticationPagerAdapter extends BasePagerAdapter {

        private final SignInForm _signInForm;
        private final SignUpForm _signUpForm;
        private final CheckoutForm _checkoutForm;
        private final CheckoutConfirmationForm _checkoutConfirmationForm;

        private AuthenticationPagerAdapter(SignInForm signInForm, SignUpForm signUpForm, CheckoutForm checkoutForm, CheckoutConfirmationForm checkoutConfirmationForm) {

            _signInForm = signInForm;
            _signUpForm = signUpForm;
            _checkoutForm = checkoutForm;
            _checkoutConfirmationForm = checkoutConfirmationForm;
        }

        /**
         * Positions come from PAGES_COUNT, so only 0 to 3 reach here; anything else throws.
         */
        private UserManagementDialog getView(int position) {

            switch (position) {

                case SIGN_UP_INDEX:
                    return _signUpForm;

                case SIGN_IN_INDEX:
                    return _signInForm;

                case SUBSCRIPTION_INDEX:
                    return _checkoutForm;

                case CHECKOUT_CONFIRMATION_INDEX:
                    return _checkoutConfirmationForm;


                default:
                    throw new RuntimeException("Invalid index: " + position);
            }
        }


        @Override
        public final Object instantiateItem(ViewGroup container, int position) {

            UserManagementDialog view = getView(position);

            // The same form instance is added each time, so it must have been removed by
            // destroyItem first, since Android rejects adding a view that already has a parent.
            // The view itself is returned as the page key.
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return PAGES_COUNT;
        }
    }

    public enum AuthenticationPage {
        SignIn,
        SignUp,
        Subscription,
        CheckoutConfirmation;

        /**
         * SignUp falls to the default branch and maps to index 0.
         */
        public int toInt() {

            switch (this) {
                case SignIn:
                    return SIGN_IN_INDEX;

                case Subscription:
                    return SUBSCRIPTION_INDEX;

                case CheckoutConfirmation:
                    return CHECKOUT_CONFIRMATION_INDEX;

                default:
                    return SIGN_UP_INDEX;
            }
        }
    }
}
