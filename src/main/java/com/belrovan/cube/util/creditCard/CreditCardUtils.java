/*
 * Classifies a card number by its leading digits, checks number length per type and an MM/YY
 * expiry against the current month, and maps types and brand strings to drawables. isValid calls
 * getCardType only after checking for at least four characters, because getCardType may read the
 * first four. The formatting watcher also calls getCardType only once four or more characters are
 * typed.
 */
package com.belrovan.cube.util.creditCard;

import android.text.TextUtils;

import com.belrovan.cube.R;

import java.util.Calendar;

public class CreditCardUtils
{
    /**
     * The trailing comma lets a two-digit prefix plus a comma match one whole entry, for example
     * "53," matches but a lone "5," does not.
     */
    public static final String MASTERCARD_PREFIX = "51,52,53,54,55,";
    public static final String VISA_PREFIX = "4";
    public static final String AMEX_PREFIX = "34,37,";
    public static final String DISCOVER_PREFIX = "6011";
    public static final int NONE = 0;



    /**
     * Determine the Credit Card Type.
     *
     * @param cardNumber is the text to compare from where prefixes are processed;
     *                   it must have at least 4 characters
     * @return the matching <code>CreditCardType</code>,
     *         otherwise <code>Unknown</code>.
     */
    public static CreditCardType getCardType(String cardNumber) {


        // The order of checks matters: the first digit is tested first, then two digits, then
        // four. Only a number that misses every shorter prefix reaches substring(0,4), which
        // throws if it has fewer than four characters.
        if (cardNumber.substring(0,1).equals(VISA_PREFIX))
            return CreditCardType.Visa;
        else if (MASTERCARD_PREFIX.contains(cardNumber.substring(0,2)+","))
            return CreditCardType.Mastercard;
        else if (AMEX_PREFIX.contains(cardNumber.substring(0,2)+","))
            return CreditCardType.Amex;
        else if (cardNumber.substring(0,4).equals(DISCOVER_PREFIX))
            return CreditCardType.Discover;


        return CreditCardType.Unknown;
    }


    public static enum CreditCardType
    {

        Visa,
        Mastercard,
        Amex,
        Discover,
        Unknown

    }
    public static boolean isValid(String cardNumber)
    {
        if (TextUtils.isEmpty(cardNumber) || cardNumber.length() < 4)
        {
            return false;
        }

        // The length is that of the string as given, so for example a 13- or 16-character number
        // starting with 4 passes as Visa.
        if (getCardType(cardNumber) == CreditCardType.Visa && (cardNumber.length() == 13 || cardNumber.length() == 16))
        {
            return true;
        }

        else if (getCardType(cardNumber) == CreditCardType.Mastercard && cardNumber.length() == 16)
        {
            return true;
        }

        else if (getCardType(cardNumber) == CreditCardType.Amex && cardNumber.length() == 15)
        {
            return true;
        }

        else if (getCardType(cardNumber) == CreditCardType.Discover && cardNumber.length() == 16)
        {
            return true;
        }


        return false;
    }

    public static boolean isValidLite(String cardNumber)
    {
        if (TextUtils.isEmpty(cardNumber))
        {
            return false;
        }

        // Only the length is checked: 13 or more characters pass, whatever they are.
        if (cardNumber.length() > 12)
        {
            return true;
        }

        return false;
    }



    public static boolean isValidDate(String date) {
        // No date, not valid!
        if (TextUtils.isEmpty(date) || date.length() != 5)
            return false;


        // Separate the month from the year
        String month = date.substring(0, 2);
        // The character at index 2, the slash, is skipped and not checked.
        String year = date.substring(3, 5);

        try {
            // Month is made zero-based to match Calendar.MONTH, so "12" gives 11 and "00" gives
            // -1, which fails validMonth.
            int m = Integer.parseInt(month) - 1;
            int y = Integer.parseInt(year);

            // Both calendars are set to the first of the month at the same time, so the comparison
            // turns on month and year and a card counts as valid through its whole expiry month.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.HOUR, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            Calendar exp = Calendar.getInstance();
            exp.set(Calendar.DATE, 1);
            exp.set(Calendar.HOUR, 12);
            exp.set(Calendar.MINUTE, 0);
            exp.set(Calendar.SECOND, 0);
            exp.set(Calendar.MILLISECOND, 0);

            boolean validMonth = (m > -1 && m < 12);
            boolean validYear = (y > -1);

            if (validMonth && validYear) {
                exp.set(Calendar.MONTH, m);
                // A two-digit year is read as 2000 plus its value.
                exp.set(Calendar.YEAR, y + 2000);

                if (cal.compareTo(exp) <= 0) {
                    return true;
                }
            }
        }

        catch (Exception e) {
            // Non-digit month or year text throws NumberFormatException here and ends as false.
            e.printStackTrace();
        }
        return false;
    }
    public static CreditCardUtils.CreditCardType getCardTypeFromBrand(String brand) {
        // Matching is exact and case-sensitive; any other brand gives Unknown.
        switch (brand) {
            case "visa":
                return CreditCardUtils.CreditCardType.Visa;
            case "mastercard":
                return CreditCardUtils.CreditCardType.Mastercard;
            case "amex":
                return CreditCardUtils.CreditCardType.Amex;
            case "discover":
                return CreditCardType.Discover;
        }
        return CreditCardType.Unknown;
    }

    public static int getCardDrawable(CreditCardUtils.CreditCardType cardType) {
        switch (cardType) {
            case Visa:
                return R.drawable.ic_stripe_visa;
            case Mastercard:
                return R.drawable.ic_stripe_mastercard;
            case Amex:
                return R.drawable.ic_stripe_amex;
        }
        // Discover has no case of its own, so it gets the unknown icon along with Unknown.
        return R.drawable.ic_stripe_unknown;
    }
    public static int getCardCvvDrawable(CreditCardUtils.CreditCardType cardType) {
        if (cardType == CreditCardUtils.CreditCardType.Amex) {
            return R.drawable.ic_stripe_cvc_amex;
        } else  {
            return R.drawable.ic_stripe_cvc;
        }
    }

}
