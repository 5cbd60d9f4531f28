// Stands in for the Stripe Android SDK (card tokens, 3-D Secure payment confirmation). Billing
// can't be had here, so it answers unpaid: every card is declined and every confirmation fails.
package com.stripe.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Results reach the callbacks on the main thread, a moment after the call.
 */
public final class Stripe {

    /** The request code under which a payment confirmation's result comes back to an activity. */
    public static final int PAYMENT_REQUEST_CODE = 50000;

    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(StripeException e);
    }

    public static class StripeException extends Exception {
        public StripeException(String message) {
            super(message);
        }
    }

    /** The card was refused. */
    public static class CardException extends StripeException {
        public CardException(String message) {
            super(message);
        }
    }

    /** Too many requests were made. */
    public static class RateLimitException extends StripeException {
        public RateLimitException(String message) {
            super(message);
        }
    }

    /**
     * Would turn the card into a single-use token id; declines every card.
     */
    public void createCardToken(String number, int expMonth, int expYear, String cvc, String name,
                                ResultCallback<String> callback) {
        fail(callback, new CardException("Your card was declined."));
    }

    /**
     * Would confirm the payment intent of the client secret with the payment method, showing the
     * bank's 3-D Secure page; fails every confirmation.
     */
    public void confirmPayment(Activity activity, String clientSecret, String paymentMethodId,
                               ResultCallback<Void> callback) {
        fail(callback, new StripeException("The payment could not be confirmed."));
    }

    /**
     * Reads a confirmation result delivered to an activity under PAYMENT_REQUEST_CODE; fails every
     * confirmation.
     */
    public void onPaymentResult(Intent data, ResultCallback<Void> callback) {
        fail(callback, new StripeException("The payment could not be confirmed."));
    }

    private static <T> void fail(final ResultCallback<T> callback, final StripeException e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }
}
