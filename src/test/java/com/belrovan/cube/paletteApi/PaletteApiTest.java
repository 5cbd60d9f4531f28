/*
 * Drives PaletteApi end to end against an in-process server that StandInApi starts before each
 * test and stops after it. Most calls go through StandInApi.call, which passes a Result listener
 * and runs the main looper until that listener answers, so each assertion sees either its error or
 * its value. Listeners with a different interface are waited on with StandInApi.idleUntil. The
 * tests cover sign-up with a mailed verification code, refused sign-ins, password reset, plan
 * listing, a declined checkout, and a subscription that PaidUsers writes straight into the
 * server's account.
 */
package com.belrovan.cube.paletteApi;

import static com.belrovan.cube.paletteApi.StandInApi.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrovan.cube.host.PaidUsers;
import com.belrovan.cube.paletteApi.model.PalettePlan;
import com.belrovan.cube.paletteApi.model.PaletteSubscription;
import com.belrovan.cube.paletteApi.model.StripeCreditCard;
import com.belrovan.cube.paletteApi.model.StripeCreditCardSummary;
import com.belrovan.cube.paletteApi.model.UserProfile;
import com.belrovan.cube.util.StripeApi;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Suppresses the unchecked warnings from the generic Result.value() casts used for each typed
 * answer.
 */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class PaletteApiTest {

    private static final String EMAIL = "ann@test.com";
    private static final String PASSWORD = "password1";
    /**
     * This is the plan code the server lists first. PaidUsers grants a 30-day period for it,
     * because only codes ending in "yearly" get 365 days.
     */
    private static final String MONTHLY = "com.pantonefhi.monthly";

    private StandInApi _standIn;
    private PaletteApi _api;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server on a free port. StandInApi also clears PaletteApi's
        // singleton so that get() binds to this test's application.
        _standIn = new StandInApi();
        _api = _standIn.api();
    }

    @After
    public void stopServer() {
        _standIn.stop();
    }

    @Test
    public void signUpVerifySignInProfileSignOut() throws Exception {
        // Sign-up itself succeeds, but the account cannot sign in with USER_UNVERIFIED until the
        // mailed code is entered.
        assertNull(call(l -> _api.signUp(EMAIL, PASSWORD, "Ann Lee", l)).error);
        assertEquals(PaletteApiError.Code.USER_UNVERIFIED, call(l -> _api.signIn(EMAIL, PASSWORD, l)).error.code);
        // A made-up code is refused. The real one is then read from the mail the server printed,
        // and lastCode takes the last match for the address.
        assertEquals(PaletteApiError.Code.INVALID_CODE, call(l -> _api.verifyEmail(EMAIL, "x", l)).error.code);
        String code = _standIn.lastCode(EMAIL);
        assertNull(call(l -> _api.verifyEmail(EMAIL, code, l)).error);
        // Once the account exists, signing up again with the same address is refused whatever name
        // is given.
        assertEquals(PaletteApiError.Code.EMAIL_ALREADY_EXISTS, call(l -> _api.signUp(EMAIL, PASSWORD, "Ann", l)).error.code);

        assertNull(call(l -> _api.signIn(EMAIL, PASSWORD, l)).error);
        assertTrue(_api.isSignedIn());
        assertEquals("Ann Lee", _api.getCachedProfile().name);
        assertEquals(EMAIL, _api.lastUsedEmail());
        // Signing in alone grants no subscription permission; that takes an active subscription.
        assertFalse(_api.hasPantonePermission());

        // An expired access token is refreshed on the way
        _standIn.server.expireAccessTokens();
        assertEquals(EMAIL, call(l -> _api.getProfile(l)).<UserProfile>value().email);

        assertNull(call(l -> _api.signOut(l)).error);
        assertFalse(_api.isSignedIn());
        // Signing out clears both the signed-in state and the cached profile.
        assertNull(_api.getCachedProfile());
    }

    @Test
    public void wrongPasswordAndUnknownEmailAreRefused() throws Exception {
        _standIn.signedIn(EMAIL, PASSWORD);
        call(l -> _api.signOut(l));
        // A wrong password and an unknown address fail with the same code, USER_NOT_AUTHED, and
        // neither leaves the app signed in.
        assertEquals(PaletteApiError.Code.USER_NOT_AUTHED, call(l -> _api.signIn(EMAIL, "password2", l)).error.code);
        assertEquals(PaletteApiError.Code.USER_NOT_AUTHED, call(l -> _api.signIn("bob@test.com", PASSWORD, l)).error.code);
        assertFalse(_api.isSignedIn());
    }

    @Test
    public void resetPassword() throws Exception {
        _standIn.signedIn(EMAIL, PASSWORD);
        call(l -> _api.signOut(l));
        assertNull(call(l -> _api.requestResetPassword(EMAIL, l)).error);
        // A wrong code does not change the password. The mailed reset code is the last one sent,
        // so lastCode picks it over the earlier verification code.
        assertEquals(PaletteApiError.Code.INVALID_CODE, call(l -> _api.resetPassword(EMAIL, "newpassword", "000", l)).error.code);
        String code = _standIn.lastCode(EMAIL);
        assertNull(call(l -> _api.resetPassword(EMAIL, "newpassword", code, l)).error);

        // After the reset, the old password fails and only the new one signs in.
        assertEquals(PaletteApiError.Code.USER_NOT_AUTHED, call(l -> _api.signIn(EMAIL, PASSWORD, l)).error.code);
        assertNull(call(l -> _api.signIn(EMAIL, "newpassword", l)).error);
    }

    @Test
    public void plansAreListed() throws Exception {
        // Anonymous listing for a region returns two plans, monthly first and yearly second.
        // Prices are formatted with a currency sign, so 4.99 shows as "$4.99" and the free price
        // as "$0.00".
        List<PalettePlan> plans = call(l -> _api.getPlans(PalettePlan.ProductCode.PANTONE, "us", l)).value();
        assertEquals(2, plans.size());
        assertEquals(MONTHLY, plans.get(0).planCode);
        assertEquals(PalettePlan.Interval.MONTHLY, plans.get(0).interval);
        assertEquals(PalettePlan.Interval.YEARLY, plans.get(1).interval);
        assertEquals("$4.99", plans.get(0).getPriceString());
        assertEquals("$0.00", plans.get(0).getFreePriceString());

        _standIn.signedIn(EMAIL, PASSWORD);
        // The signed-in listing also reports trial availability per plan, and the yearly plan
        // offers one to this new user.
        List<PalettePlan> userPlans = call(l -> _api.getUserPlans(PalettePlan.ProductCode.PANTONE, "", l)).value();
        assertEquals(2, userPlans.size());
        assertTrue(userPlans.get(1).trialAvailable);
    }

    @Test
    public void checkoutIsDeclinedAndPantoneStaysLocked() throws Exception {
        _standIn.signedIn(EMAIL, PASSWORD);
        // One-element arrays let the anonymous listeners hand back their result, since a lambda or
        // inner class can only capture effectively final locals.
        StripeApi.Error[] stripeError = new StripeApi.Error[1];
        // The card token request goes through StripeApi, not PaletteApi, and the test expects it
        // to be refused with StripeApi.Error.Card.
        StripeApi.createCardToken(new StripeCreditCard("4000000000000002", 12, 30, "123", "Ann"), new StripeApi.OnCompleteListener() {
            @Override
            public void onSuccess(String token) {
            }

            @Override
            public void onFailure(StripeApi.Error e) {
                stripeError[0] = e;
            }
        });
        StandInApi.idleUntil(() -> stripeError[0] != null);
        assertEquals(StripeApi.Error.Card, stripeError[0]);

        // Without a token the server charges the stored card, and there is none
        PaletteApiError[] error = new PaletteApiError[1];
        // This listener has three callbacks, so it cannot be a Result; the test waits on the error
        // slot with idleUntil instead.
        _api.createSubscription(MONTHLY, null, new PaletteApi.OnCreateSubscriptionCompleteListener() {
            @Override
            public void onSuccess(PaletteSubscription subscription) {
            }

            @Override
            public void onRequireAction(PaletteSubscription subscription, String stripePaymentMethodId, String stripeClientSecret) {
            }

            @Override
            public void onFailure(PaletteApiError e) {
                error[0] = e;
            }
        });
        StandInApi.idleUntil(() -> error[0] != null);
        assertEquals(PaletteApiError.Code.INVALID_CARD, error[0].code);
        // An unknown card token is refused with the same code, INVALID_CARD.
        assertEquals(PaletteApiError.Code.INVALID_CARD, call(l -> _api.createPaymentMethod("tok_made_up", l)).error.code);

        // Cached data is refreshed first, so the permission check reads the server's current
        // state. That state still shows no subscription and no card.
        assertNull(call(l -> _api.updateCachedData(l)).error);
        assertFalse(_api.hasPantonePermission());
        assertTrue(call(l -> _api.getSubscriptions(l)).<List<?>>value().isEmpty());
        assertNull(call(l -> _api.getPaymentMethod(l)).value());
    }

    @Test
    public void paidUserHasPantoneASubscriptionIdAndACard() throws Exception {
        _standIn.signedIn(EMAIL, PASSWORD);
        // PaidUsers writes an active subscription and a card straight into the server's account
        // and returns the subscription's id.
        String subId = PaidUsers.grantSubscription(_standIn.server, EMAIL, MONTHLY);
        // hasPantonePermission reads cached data, so the cache must be refreshed before the
        // granted subscription is seen.
        call(l -> _api.updateCachedData(l));
        assertTrue(_api.hasPantonePermission());

        // The product code is no subscription id
        assertEquals(PaletteApiError.Code.UNKNOWN,
                call(l -> _api.cancelSubscription(PalettePlan.ProductCode.PANTONE, l)).error.code);

        // The subscription reported by the API is the one PaidUsers granted: same id, active, on
        // the monthly plan.
        PaletteSubscription sub = call(l -> _api.getSubscriptions(l)).<List<PaletteSubscription>>value().get(0);
        assertEquals(subId, sub.id);
        assertEquals(PaletteSubscription.Status.ACTIVE, sub.status);
        assertEquals(PalettePlan.Interval.MONTHLY, sub.plan.interval);

        // The card comes from PaidUsers' stored values: brand "visa", last four "1111", expiry
        // year 2030.
        StripeCreditCardSummary card = call(l -> _api.getPaymentMethod(l)).value();
        assertNotNull(card);
        assertEquals("visa", card.brand);
        assertEquals(2030, card.expiryYear);
        // Deleting answers with the removed card's summary, after which no payment method is left.
        assertEquals("1111", call(l -> _api.deletePaymentMethod(l)).<StripeCreditCardSummary>value().last4);
        assertNull(call(l -> _api.getPaymentMethod(l)).value());
    }
}
