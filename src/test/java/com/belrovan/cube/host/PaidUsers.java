package com.belrovan.cube.host;

/**
 * Test code only: makes a user of the web API stand-in paid, which its billing never does.
 */
public final class PaidUsers {

    private PaidUsers() {
    }

    /** Gives the user a paid, active subscription to the plan and a card on file; returns its id. */
    public static String grantSubscription(PaletteApiServer server, String email, String planCode) {
        synchronized (server) {
            PaletteApiServer.Account account = server._accounts.get(email);
            long now = System.currentTimeMillis() / 1000;
            PaletteApiServer.Subscription sub = new PaletteApiServer.Subscription();
            sub.id = "sub_" + (++server._lastSubscriptionId);
            sub.planCode = planCode;
            sub.status = "active";
            sub.start = sub.periodStart = now;
            sub.periodEnd = now + (planCode.endsWith("yearly") ? 365 : 30) * 86400L;
            account.subscriptions.add(sub);
            account.card = new String[] {"visa", "1111", "12", "2030", account.name};
            return sub.id;
        }
    }
}
