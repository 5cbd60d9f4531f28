package com.belrovan.cube.util;

import com.belrovan.cube.paletteApi.model.StripeCreditCard;
import com.stripe.android.Stripe;

/**
 * Turns card details into a Stripe token id, which the Palette API takes in place of the card.
 * The listener is called on the main thread.
 */
public final class StripeApi {

    public enum Error {
        Card,
        RateLimit,
        Unknown
    }

    public interface OnCompleteListener {
        void onSuccess(String token);

        void onFailure(Error e);
    }

    private StripeApi() {
        throw new AssertionError();
    }

    public static void createCardToken(StripeCreditCard card, final OnCompleteListener listener) {
        new Stripe().createCardToken(card.number, card.expiryMonth, card.expiryYear, card.cvc, card.name,
                new Stripe.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String token) {
                        listener.onSuccess(token);
                    }

                    @Override
                    public void onError(Stripe.StripeException e) {
                        listener.onFailure(e instanceof Stripe.CardException ? Error.Card
                                : e instanceof Stripe.RateLimitException ? Error.RateLimit : Error.Unknown);
                    }
                });
    }
}
