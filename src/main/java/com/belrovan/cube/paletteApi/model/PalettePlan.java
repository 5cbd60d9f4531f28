package com.belrovan.cube.paletteApi.model;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Set;

/**
 * A subscription plan of a product. The amount is in the currency's minor unit (cents).
 */
public class PalettePlan {

    public static final class ProductCode {
        public static final String PANTONE = "pantone";

        private ProductCode() {
        }
    }

    public enum Interval {
        MONTHLY, YEARLY;

        /**
         * The interval named (in any case), null for an empty or unknown name.
         */
        public static Interval fromString(String name) {
            for (Interval interval : values()) {
                if (interval.name().equalsIgnoreCase(name))
                    return interval;
            }
            return null;
        }
    }

    public final String productCode;
    public final String planCode;
    public final Set<String> permissions;
    public final int amount;
    public final String currency;
    public final Interval interval;
    public final boolean trialAvailable;

    public PalettePlan(String productCode, String planCode, Set<String> permissions, int amount, String currency,
                       Interval interval, boolean trialAvailable) {
        this.productCode = productCode;
        this.planCode = planCode;
        this.permissions = permissions;
        this.amount = amount;
        this.currency = currency;
        this.interval = interval;
        this.trialAvailable = trialAvailable;
    }

    /**
     * The price in the plan's currency, e.g. "$4.99".
     */
    public String getPriceString() {
        return formatPrice(amount);
    }

    /**
     * A price of nothing in the plan's currency, e.g. "$0.00".
     */
    public String getFreePriceString() {
        return formatPrice(0);
    }

    private String formatPrice(int minorUnits) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        if (currency != null && !currency.isEmpty())
            format.setCurrency(Currency.getInstance(currency.toUpperCase(Locale.ROOT)));
        return format.format(minorUnits / 100.0);
    }
}
