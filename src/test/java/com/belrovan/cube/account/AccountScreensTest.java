/*
 * Drives the account and subscription screens through Robolectric against a StandInApi server. The
 * tests click views and type into fields as a user would, then check the outcome both on screen
 * and by calling PaletteApi directly. Each test gets a fresh server in startServer and stops it in
 * stopServer. Server state is seeded with verified, signedIn or PaidUsers.grantSubscription before
 * the screen under test is built. The helpers at the bottom wait with idleUntil for asynchronous
 * answers, find a form inside a dialog's pager, and read or set TextView text by id.
 */
package com.belrovan.cube.account;

import static com.belrovan.cube.paletteApi.StandInApi.call;
import static com.belrovan.cube.paletteApi.StandInApi.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrovan.cube.host.PaidUsers;
import com.belrovan.cube.R;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiRequest;
import com.belrovan.cube.paletteApi.StandInApi;
import com.belrovan.cube.paletteApi.model.PalettePlan;
import com.belrovan.cube.paletteApi.model.PaletteSubscription;
import com.belrovan.cube.ui.activity.MainActivity;
import com.belrovan.cube.ui.activity.account.AccountActivity;
import com.belrovan.cube.ui.activity.account.ChooseSubscriptionActivity;
import com.belrovan.cube.ui.activity.account.ManageAccountDetailsActivity;
import com.belrovan.cube.ui.activity.account.ManageSubscriptionActivity;
import com.belrovan.cube.ui.activity.account.SubscriptionInfoActivity;
import com.belrovan.cube.ui.dialog.auth.AuthenticationDialog;
import com.belrovan.cube.ui.view.CheckoutForm;
import com.belrovan.cube.ui.view.SignInForm;
import com.belrovan.cube.ui.view.SignUpForm;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The account and subscription screens as a user works them, against the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * These are the credentials the server is seeded with; tests that type other passwords expect
     * them to be rejected or use them as new passwords.
     */
    private static final String EMAIL = "ann@test.com";
    private static final String PASSWORD = "password1";

    private StandInApi _standIn;
    private PaletteApi _api;

    @Before
    public void startServer() throws Exception {
        // Animations off, as for UI tests on a device: a Lottie spinner then ends as soon as it starts
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        _standIn = new StandInApi();
        // Sign-in state and cached data are read from _api after acting through the screens, so it
        // shares state with the client the screens use.
        _api = _standIn.api();
    }

    @After
    public void stopServer() {
        // Runs after every test, pass or fail, so the next test builds its own server.
        _standIn.stop();
    }

    @Test
    public void signInFromTheDrawerSeeTheAccountEditTheNameAndSignOut() throws Exception {
        // The account is seeded as verified, so signing in goes straight through without the
        // verification dialog that sign-up or an unverified sign-in brings up.
        _standIn.verified(EMAIL, PASSWORD);
        Activity info = Robolectric.buildActivity(SubscriptionInfoActivity.class).setup().get();
        info.findViewById(R.id.drawerAccount).performClick();
        // While signed out, the drawer's account entry opens the authentication dialog, so the
        // latest dialog is that one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        SignInForm form = form(dialog, SignInForm.class);

        type(form, R.id.itemEmail, EMAIL);
        // A wrong password comes first, to check the error text and that the form stays open for a
        // retry.
        type(form, R.id.itemPassword, "password2");
        form.findViewById(R.id.btnConfirm).performClick();
        idleUntil(() -> text(form, R.id.lbl_error_message).equals("Email or password is wrong."));

        type(form, R.id.itemPassword, PASSWORD);
        form.findViewById(R.id.btnConfirm).performClick();
        // The dialog closing marks success; idleUntil keeps running the looper until the server's
        // answer has been handled.
        idleUntil(() -> !dialog.isShowing());
        assertTrue(_api.isSignedIn());

        info.findViewById(R.id.drawerAccount).performClick();
        // Robolectric only records the started intent, so the test checks its class and then
        // builds AccountActivity itself.
        assertEquals(AccountActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        idleUntil(() -> text(account, R.id.lblEmail).equals(EMAIL));
        // A seeded account with no subscription shows the Free tag.
        assertEquals("Free", text(account.findViewById(R.id.txtSubscriptionStatus), R.id.tv_tagText));
        ((AccountActivity) account).onManageAccountDetailsClick(null);
        assertEquals(ManageAccountDetailsActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        Activity details = Robolectric.buildActivity(ManageAccountDetailsActivity.class).setup().get();
        type(details.getWindow().getDecorView(), R.id.itemName, "Ann Smith");
        details.findViewById(R.id.btnConfirmChanges).performClick();
        // The new name is checked through the cached profile, which the save updates once the
        // server answers.
        idleUntil(() -> _api.getCachedProfile().name.equals("Ann Smith"));

        account.findViewById(R.id.btnSignOut).performClick();
        // Signing out finishes the account screen, and the API then reports no session.
        idleUntil(account::isFinishing);
        assertFalse(_api.isSignedIn());
    }

    /** Opened with the plain show(), with no target page: signing in closes it. */
    @Test
    public void aSignInOpenedWithoutATargetClosesWhenSignedIn() throws Exception {
        _standIn.verified(EMAIL, PASSWORD);
        // Clears the static target page that earlier code may have left, so show() opens on
        // sign-in with nothing to go to afterwards.
        ReflectionHelpers.setStaticField(AuthenticationDialog.class, "_targetPage", null);
        AuthenticationDialog dialog = new AuthenticationDialog(Robolectric.buildActivity(SubscriptionInfoActivity.class).setup().get());
        dialog.show();
        SignInForm form = form(dialog, SignInForm.class);
        type(form, R.id.itemEmail, EMAIL);
        type(form, R.id.itemPassword, PASSWORD);
        form.findViewById(R.id.btnConfirm).performClick();
        idleUntil(() -> !dialog.isShowing());
        assertTrue(_api.isSignedIn());
    }

    @Test
    public void signUpAndVerifyWithTheMailedCode() throws Exception {
        Activity info = Robolectric.buildActivity(SubscriptionInfoActivity.class).setup().get();
        info.findViewById(R.id.drawerAccount).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView toSignUp = form(dialog, SignInForm.class).findViewById(R.id.lblSecondaryText);
        ((Spanned) toSignUp.getText()).getSpans(0, toSignUp.length(), ClickableSpan.class)[0].onClick(toSignUp);
        SignUpForm form = form(dialog, SignUpForm.class);

        String email = "ann@paint.studio";
        type(form, R.id.itemName, "Ann Lee");
        type(form, R.id.itemEmail, email);
        type(form, R.id.itemPassword, PASSWORD);
        form.findViewById(R.id.btnConfirm).performClick();
        // Signing up opens a separate verification dialog on top, so a change in the latest dialog
        // marks the server's answer.
        idleUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog verify = ShadowDialog.getLatestDialog();
        View code = verify.findViewById(R.id.itemCode);
        ((TextView) code).setText(_standIn.lastCode(email));
        verify.findViewById(R.id.btnConfirm).performClick();
        // verify later waits for the running check
        verify.findViewById(R.id.btnVerifyLater).performClick();
        assertTrue(verify.isShowing());

        // Once the check passes the user is signed in, and the authentication dialog beneath the
        // verification dialog closes too.
        idleUntil(() -> _api.isSignedIn() && !dialog.isShowing());
        assertEquals("Ann Lee", _api.getCachedProfile().name);
    }

    /** Verify later after signing up stays; after signing in it closes the sign-in. */
    @Test
    public void verificationAnswersTheFormThatAskedForIt() throws Exception {
        Activity info = Robolectric.buildActivity(SubscriptionInfoActivity.class).setup().get();
        info.findViewById(R.id.drawerAccount).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView toSignUp = form(dialog, SignInForm.class).findViewById(R.id.lblSecondaryText);
        ((Spanned) toSignUp.getText()).getSpans(0, toSignUp.length(), ClickableSpan.class)[0].onClick(toSignUp);
        SignUpForm signUp = form(dialog, SignUpForm.class);
        type(signUp, R.id.itemName, "Ann Lee");
        type(signUp, R.id.itemEmail, EMAIL);
        type(signUp, R.id.itemPassword, PASSWORD);
        signUp.findViewById(R.id.btnConfirm).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog verify = ShadowDialog.getLatestDialog();
        // The form is shown once the dialog has left its loading state and accepts input.
        idleUntil(() -> verify.findViewById(R.id.lyt_form).isShown());
        // a resend that fails (no server answers) brings the resend button back
        String api = System.getProperty(PaletteApiRequest.BASE_URL_PROPERTY);
        // Nothing listens on localhost port 1, so the resend fails with a connection error; the
        // test relies on the base URL being read per request, so only this click is affected.
        System.setProperty(PaletteApiRequest.BASE_URL_PROPERTY, "http://localhost:1/");
        verify.findViewById(R.id.btnResend).performClick();
        idleUntil(() -> verify.findViewById(R.id.lbl_error_message).isShown());
        // The property is restored before the sign-in below, which has to reach the server again.
        System.setProperty(PaletteApiRequest.BASE_URL_PROPERTY, api);
        assertTrue(verify.findViewById(R.id.btnResend).isShown());
        verify.findViewById(R.id.btnVerifyLater).performClick();
        // After a sign-up, verify later leaves the sign-up dialog open.
        assertTrue(dialog.isShowing());

        TextView toSignIn = signUp.findViewById(R.id.lblSecondaryText);
        ((Spanned) toSignIn.getText()).getSpans(0, toSignIn.length(), ClickableSpan.class)[0].onClick(toSignIn);
        SignInForm signIn = form(dialog, SignInForm.class);
        type(signIn, R.id.itemEmail, EMAIL);
        type(signIn, R.id.itemPassword, PASSWORD);
        signIn.findViewById(R.id.btnConfirm).performClick();
        // The account is still unverified, so signing in brings up the verification dialog again
        // instead of closing.
        idleUntil(verify::isShowing);
        idleUntil(() -> verify.findViewById(R.id.lyt_form).isShown());
        verify.findViewById(R.id.btnVerifyLater).performClick();
        // This time the request came from sign-in, so verify later closes the authentication
        // dialog as well.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forgotAndChangePassword() throws Exception {
        _standIn.verified(EMAIL, PASSWORD);
        Activity info = Robolectric.buildActivity(SubscriptionInfoActivity.class).setup().get();
        info.findViewById(R.id.drawerAccount).performClick();
        SignInForm form = form(ShadowDialog.getLatestDialog(), SignInForm.class);
        type(form, R.id.itemEmail, EMAIL);
        form.findViewById(R.id.btnForgotPassword).performClick();
        // The reset dialog is the one holding both a password field and a resend button; waiting
        // for both tells it apart from the sign-in dialog beneath it.
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.itemPassword) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnResend) != null);
        Dialog reset = ShadowDialog.getLatestDialog();
        // Fields are looked up under android.R.id.content, the content root of the dialog's
        // window.
        type(reset.findViewById(android.R.id.content), R.id.itemCode, _standIn.lastCode(EMAIL));
        type(reset.findViewById(android.R.id.content), R.id.itemPassword, "password2");
        reset.findViewById(R.id.btnConfirm).performClick();
        reset.findViewById(R.id.btnClose).performClick();
        // Close is pressed while the reset is still running, so the dialog stays open and only
        // closes itself once the server answers.
        assertTrue(reset.isShowing());
        idleUntil(() -> !reset.isShowing());
        // call waits for the listener and returns its result; a null error proves the new password
        // works.
        assertNull(call(l -> _api.signIn(EMAIL, "password2", l)).error);

        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((AccountActivity) account).onChangePasswordClick(null);
        Dialog change = ShadowDialog.getLatestDialog();
        View content = change.findViewById(android.R.id.content);
        type(content, R.id.etCurrentPassword, PASSWORD);
        type(content, R.id.etNewPassword, "password3");
        change.findViewById(R.id.btnConfirm).performClick();
        // A wrong current password keeps the form open with an error; the right one then shows the
        // changed description.
        idleUntil(() -> text(content, R.id.lbl_error_message).equals("Current password is wrong."));
        type(content, R.id.etCurrentPassword, "password2");
        change.findViewById(R.id.btnConfirm).performClick();
        idleUntil(() -> change.findViewById(R.id.lblChangedDesc).isShown());
        // Signs out first, so the next sign-in starts from a signed-out client and has to check
        // the changed password.
        call(l -> _api.signOut(l));
        assertNull(call(l -> _api.signIn(EMAIL, "password3", l)).error);
    }

    @Test
    public void checkoutWithACardIsDeclinedAndPantoneStaysLocked() throws Exception {
        _standIn.signedIn(EMAIL, PASSWORD);
        Activity choose = Robolectric.buildActivity(ChooseSubscriptionActivity.class).setup().get();
        // The container turns visible once the screen has loaded, which is when checkout can be
        // clicked.
        idleUntil(() -> choose.findViewById(R.id.lytContainer).getVisibility() == View.VISIBLE);
        choose.findViewById(R.id.btnCheckout).performClick();
        CheckoutForm form = form(ShadowDialog.getLatestDialog(), CheckoutForm.class);
        // A filled-in total price means the checkout form has loaded its plan.
        idleUntil(() -> text(form, R.id.lblTotalPrice).length() > 0);

        type(form, R.id.itemCardName, "Ann Lee");
        // a digit deleted in the middle takes no other with it
        type(form, R.id.itemCardNumber, "4000 0000 0");
        ((TextView) form.findViewById(R.id.itemCardNumber)).getEditableText().delete(1, 2);
        // Index 1 is the second digit: eight of the nine digits remain, and the spaces stay where
        // they were rather than regrouping to 4000 0000.
        assertEquals("400 0000 0", text(form, R.id.itemCardNumber));
        // The expected error below shows that this number is declined.
        type(form, R.id.itemCardNumber, "4000000000000002");
        type(form, R.id.itemCardExp, "12/30");
        type(form, R.id.itemCardSecurity, "123");
        form.findViewById(R.id.btnConfirm).performClick();
        idleUntil(() -> text(form, R.id.lbl_error_message).equals("The card was declined."));

        // Refreshes the cached data from the server, so the permission check reflects what the
        // failed checkout left behind.
        call(l -> _api.updateCachedData(l));
        assertFalse(_api.hasPantonePermission());
        // value() is generic, so the type argument picks the list type; an empty list means no
        // subscription was created.
        assertTrue(call(l -> _api.getSubscriptions(l)).<List<?>>value().isEmpty());
    }

    @Test
    public void paidUserCancelsResubscribesAndChangesPlan() throws Exception {
        // Starts signed in as a monthly subscriber, with ManageSubscriptionActivity already
        // loaded.
        Activity manage = paidUsersManageSubscription();

        manage.findViewById(R.id.btnCancelSub).performClick();
        confirmAndGotIt(ShadowDialog.getLatestDialog());
        // confirmAndGotIt returns only after the result page showed, so the server already holds
        // the cancellation when it is read here.
        assertTrue(subscription().cancelAtPeriodEnd);
        // A cancelled subscription makes the screen offer resubscribing.
        idleUntil(() -> manage.findViewById(R.id.btnResub).isShown());

        manage.findViewById(R.id.btnResub).performClick();
        confirmAndGotIt(ShadowDialog.getLatestDialog());
        assertFalse(subscription().cancelAtPeriodEnd);
        // Resubscribing clears the flag, and the screen then offers a plan change.
        idleUntil(() -> manage.findViewById(R.id.btnChangeSub).isShown());

        manage.findViewById(R.id.btnChangeSub).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        idleUntil(() -> change.findViewById(R.id.lyt_form).isShown());
        change.findViewById(R.id.btnYearly).performClick();
        confirmAndGotIt(change);
        // Picking yearly before confirming moves the subscription off its monthly plan.
        assertEquals(PalettePlan.Interval.YEARLY, subscription().plan.interval);
    }

    /** Back pressed while the request runs: the answer still lands on the closed dialog. */
    @Test
    public void subscriptionDialogsClosedMidRequestTakeTheirAnswer() throws Exception {
        Activity manage = paidUsersManageSubscription();

        manage.findViewById(R.id.btnCancelSub).performClick();
        confirmAndPressBack(ShadowDialog.getLatestDialog());
        // The cancellation still reaches the server, even though back was pressed straight after
        // confirming.
        assertTrue(subscription().cancelAtPeriodEnd);
        manage.findViewById(R.id.btnResub).performClick();
        confirmAndPressBack(ShadowDialog.getLatestDialog());
        assertFalse(subscription().cancelAtPeriodEnd);
        manage.findViewById(R.id.btnChangeSub).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        idleUntil(() -> change.findViewById(R.id.lyt_form).isShown());
        change.findViewById(R.id.btnYearly).performClick();
        confirmAndPressBack(change);
        assertEquals(PalettePlan.Interval.YEARLY, subscription().plan.interval);
    }

    @Test
    public void paymentMethodIsShownAndRemoved() throws Exception {
        _standIn.signedIn(EMAIL, PASSWORD);
        // The card shown next ends in 1111, so the grant leaves a payment method on the account.
        PaidUsers.grantSubscription(_standIn.server, EMAIL, "com.pantonefhi.monthly");
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        idleUntil(() -> account.findViewById(R.id.lytContainer).getVisibility() == View.VISIBLE);
        account.findViewById(R.id.btnManagePayment).performClick();
        Dialog payment = ShadowDialog.getLatestDialog();
        View content = payment.findViewById(android.R.id.content);
        // Waits until the card field shows the stored card's last four digits.
        idleUntil(() -> text(content, R.id.itemCardNumber).endsWith("1111"));

        payment.findViewById(R.id.btnRemoveCard).performClick();
        Dialog delete = ShadowDialog.getLatestDialog();
        idleUntil(() -> delete.findViewById(R.id.lyt_form).isShown());
        confirmAndGotIt(delete);
        // A null payment method confirms that the removal reached the server.
        assertNull(call(l -> _api.getPaymentMethod(l)).value());
    }

    @Test
    public void latestNewsAndSubscriptionInfoLeadToChooseOrManageByPermission() throws Exception {
        // Marks the welcome flow as done, so MainActivity goes to its own screen, which shows the
        // latest news dialog.
        SettingsManager.setWelcomeComplete(RuntimeEnvironment.getApplication());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView findMore = ShadowDialog.getLatestDialog().findViewById(R.id.latest_new_next_button);
        // A user without Pantone permission is offered an upgrade, which leads to choosing a
        // subscription.
        assertEquals("Upgrade now", findMore.getText().toString());
        findMore.performClick();
        assertEquals(ChooseSubscriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        _standIn.signedIn(EMAIL, PASSWORD);
        PaidUsers.grantSubscription(_standIn.server, EMAIL, "com.pantonefhi.yearly");
        // Refreshes the cache, so the screen built next sees the yearly subscription's permission.
        call(l -> _api.updateCachedData(l));
        Activity info = Robolectric.buildActivity(SubscriptionInfoActivity.class).setup().get();
        TextView button = info.findViewById(R.id.btnUpgradeNow);
        // With permission, the same button reads Manage and leads to ManageSubscriptionActivity.
        assertEquals("Manage", button.getText().toString());
        button.performClick();
        assertEquals(ManageSubscriptionActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits for the dialog's form, confirms, and closes the result page with Got it. */
    private static void confirmAndGotIt(Dialog dialog) {
        // The result page replaces the form, so both waits are needed: one before clicking
        // confirm, and one before clicking Got it.
        idleUntil(() -> dialog.findViewById(R.id.lyt_form).isShown());
        dialog.findViewById(R.id.btnConfirm).performClick();
        idleUntil(() -> dialog.findViewById(R.id.btnGotIt).isShown());
        dialog.findViewById(R.id.btnGotIt).performClick();
    }

    /** A monthly subscriber on the manage subscription screen, loaded. */
    private Activity paidUsersManageSubscription() throws Exception {
        _standIn.signedIn(EMAIL, PASSWORD);
        PaidUsers.grantSubscription(_standIn.server, EMAIL, "com.pantonefhi.monthly");
        call(l -> _api.updateCachedData(l));
        Activity manage = Robolectric.buildActivity(ManageSubscriptionActivity.class).setup().get();
        idleUntil(() -> manage.findViewById(R.id.lytContainer).getVisibility() == View.VISIBLE);
        return manage;
    }

    private static void confirmAndPressBack(Dialog dialog) {
        idleUntil(() -> dialog.findViewById(R.id.lyt_form).isShown());
        dialog.findViewById(R.id.btnConfirm).performClick();
        // Back is pressed while the request runs; the wait below checks that the result page still
        // turns visible.
        dialog.onBackPressed();
        // getVisibility rather than isShown, because the dialog has been closed and isShown is
        // false for views that are no longer attached to a window.
        idleUntil(() -> dialog.findViewById(R.id.btnGotIt).getVisibility() == View.VISIBLE);
    }

    private PaletteSubscription subscription() {
        // Takes the first entry; each test here seeds exactly one subscription.
        return call(l -> _api.getSubscriptions(l)).<List<PaletteSubscription>>value().get(0);
    }

    /**
     * setText fires the field's text watchers as typing would, so formatting such as the card
     * number grouping applies.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The dialog's form of the type, once its pager has laid it out. */
    private static <T extends View> T form(Dialog dialog, Class<T> type) {
        // The form sits in a pager that adds its pages after layout, so it may not be in the tree
        // until the looper has run.
        idleUntil(() -> find(dialog.getWindow().getDecorView(), type) != null);
        return find(dialog.getWindow().getDecorView(), type);
    }

    /** The first view of the type in the tree. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first, checking the root itself before its children, so the first match in child
        // order wins.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        // Null when no view of the type is in the tree; form keeps waiting while this is null.
        return null;
    }
}
