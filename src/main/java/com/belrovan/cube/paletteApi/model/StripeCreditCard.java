package com.belrovan.cube.paletteApi.model;

/**
 * Card details as typed in by the user, handed to Stripe for a token; the expiry year has two
 * digits.
 */
public class StripeCreditCard {

    public final String number;
    public final int expiryMonth;
    public final int expiryYear;
    public final String cvc;
    public final String name;

    public StripeCreditCard(String number, int expiryMonth, int expiryYear, String cvc, String name) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvc = cvc;
        this.name = name;
    }
}
