package com.belrovan.cube.paletteApi.model;

/**
 * The saved card as the server describes it: lower-case brand, last four digits, four-digit
 * expiry year. holderName is the text "null" when the card has no name.
 */
public class StripeCreditCardSummary {

    public final String brand;
    public final String last4;
    public final int expiryMonth;
    public final int expiryYear;
    public final String holderName;

    public StripeCreditCardSummary(String brand, String last4, int expiryMonth, int expiryYear, String holderName) {
        this.brand = brand;
        this.last4 = last4;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.holderName = holderName;
    }
}
