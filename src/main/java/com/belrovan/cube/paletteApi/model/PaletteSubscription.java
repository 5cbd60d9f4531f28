/*
 * Holds one subscription's dates, status, plan and payment source in final fields that are set
 * once by the constructor.
 */
package com.belrovan.cube.paletteApi.model;

import androidx.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * A user's subscription to a plan.
 */
public class PaletteSubscription {

    public enum Status {
        INCOMPLETE, INCOMPLETE_EXPIRED, ACTIVE, TRIALING, SWITCHING, PAST_DUE, CANCELED, UNPAID;

        /**
         * The status named (in any case, e.g. "past_due"), null for an unknown name.
         */
        public static Status fromString(String name) {
            for (Status status : values()) {
                // Matching ignores case, so "past_due" and "PAST_DUE" both give PAST_DUE.
                if (status.name().equalsIgnoreCase(name))
                    return status;
            }
            // Callers must handle null, because a status this client doesn't list gives no value.
            return null;
        }
    }

    public final String id;
    public final DateTime startDate;
    public final DateTime currentPeriodStart;
    public final DateTime currentPeriodEnd;
    /**
     * Null when the subscription has no trial.
     */
    @Nullable
    public final DateTime trialEnd;
    public final boolean cancelAtPeriodEnd;
    public final Status status;
    public final PalettePlan plan;
    public final String paymentSource;

    public PaletteSubscription(String id, DateTime startDate, DateTime currentPeriodStart, DateTime currentPeriodEnd,
                               @Nullable DateTime trialEnd, boolean cancelAtPeriodEnd, Status status,
                               PalettePlan plan, String paymentSource) {
        this.id = id;
        this.startDate = startDate;
        this.currentPeriodStart = currentPeriodStart;
        this.currentPeriodEnd = currentPeriodEnd;
        this.trialEnd = trialEnd;
        this.cancelAtPeriodEnd = cancelAtPeriodEnd;
        this.status = status;
        this.plan = plan;
        this.paymentSource = paymentSource;
    }
}
