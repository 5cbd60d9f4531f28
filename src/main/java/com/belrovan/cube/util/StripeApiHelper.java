package com.belrovan.cube.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.stripe.android.Stripe;

/**
 * Runs the 3-D Secure step Stripe asks for when a subscription's first payment needs the bank's
 * confirmation, and reports the outcome to the one callback set (the current activity's).
 */
public final class StripeApiHelper {

    public interface StripeApiHelperPaymentCallback {
        void onPaymentSuccess();

        void onPaymentFailure(StripeApiError error);
    }

    public static class StripeApiError {
        public final String message;

        public StripeApiError(String message) {
            this.message = message;
        }
    }

    private static StripeApiHelper _instance;

    private final Stripe _stripe = new Stripe();
    private StripeApiHelperPaymentCallback _callback;

    private final Stripe.ResultCallback<Void> _paymentResultCallback = new Stripe.ResultCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
            if (_callback != null)
                _callback.onPaymentSuccess();
        }

        @Override
        public void onError(Stripe.StripeException e) {
            if (_callback != null)
                _callback.onPaymentFailure(new StripeApiError(e.getMessage()));
        }
    };

    private StripeApiHelper() {
    }

    public static synchronized StripeApiHelper get(Context context) {
        if (_instance == null)
            _instance = new StripeApiHelper();
        return _instance;
    }

    public void setCallback(StripeApiHelperPaymentCallback callback) {
        _callback = callback;
    }

    /**
     * Confirms the payment of the client secret with the payment method the server named.
     */
    public void confirmPayment(Activity activity, String clientSecret, String paymentMethodId) {
        _stripe.confirmPayment(activity, clientSecret, paymentMethodId, _paymentResultCallback);
    }

    /**
     * Takes every activity result; only Stripe's payment results are read, others are ignored.
     */
    public void handleOnPaymentResult(int requestCode, Intent data) {
        if (requestCode != Stripe.PAYMENT_REQUEST_CODE)
            return;
        _stripe.onPaymentResult(data, _paymentResultCallback);
    }
}
