/*
 * Runs sign-up, sign-in, sign-out and Facebook sign-in from the account rows of a single
 * SettingsActivity. Each flow clicks a row in the signed-out or signed-in section, builds the
 * screen from the intent Settings recorded, fills it in and taps its button. It then pauses and
 * resumes Settings so that the section matching the new Firebase Auth state shows. The main looper
 * is idled after each step, so that posted work runs before the checks, such as LoginManager's
 * success callback.
 */
package com.belrovan.cube.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrovan.cube.R;
import com.belrovan.cube.data.FreshState;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sign-in screens opened from Settings, against the Firebase Auth and Facebook Login
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {
    /**
     * Kept for the whole test, so that backToSettings pauses and resumes the same Settings
     * instance the rows are clicked on.
     */
    private ActivityController<SettingsActivity> _settings;

    @Before
    public void setUp() throws Exception {
        FreshState.reset();
        // Signs out before Settings is built, so it always opens on the signed-out section,
        // whatever an earlier test left signed in.
        FirebaseAuth.getInstance().signOut();
        _settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
    }

    @Test
    public void signUpThenSignOutFromTheProfileThenSignInAgain() {
        // Row 1 of the signed-out section opens sign-up; row 0 opens sign-in, as used below.
        Activity signUp = open(R.id.viewSignedOut, 1, SignUpActivity.class);
        type(signUp, R.id.txtName, "Ada Lovelace");
        type(signUp, R.id.txtEmail, "ada@example.org");
        typePassword(signUp, "engine42");
        click(signUp, R.id.btnSignUp);
        // A successful sign-up closes its own screen; a refused one would leave it open, as in the
        // wrong-password test.
        assertTrue(signUp.isFinishing());
        // Without this resume Settings would still show the signed-out section, and open() would
        // fail its visibility check on viewSignedIn.
        backToSettings();

        Activity profile = open(R.id.viewSignedIn, 0, ProfileActivity.class);
        // The profile shows the name and email that were just registered, in its title and
        // subtitle.
        assertEquals("Ada Lovelace", text(profile, R.id.lblTitle));
        assertEquals("ada@example.org", text(profile, R.id.lblSubtitle));
        clickText(profile, R.string.firebase_sign_out);
        assertTrue(profile.isFinishing());
        backToSettings();

        Activity signIn = open(R.id.viewSignedOut, 0, SignInActivity.class);
        type(signIn, R.id.txtEmail, "ada@example.org");
        typePassword(signIn, "engine42");
        click(signIn, R.id.btnSignIn);
        assertTrue(signIn.isFinishing());
        backToSettings();
        assertEquals(View.VISIBLE, _settings.get().findViewById(R.id.viewSignedIn).getVisibility());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheScreensMessage() {
        // Creates the account straight through FirebaseAuth and signs out again, so the only thing
        // wrong at sign-in is the password.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("grace@example.org", "compiler1");
        FirebaseAuth.getInstance().signOut();
        // Settings was built before the account existed; resuming it makes it read the signed-out
        // state again.
        backToSettings();

        Activity signIn = open(R.id.viewSignedOut, 0, SignInActivity.class);
        type(signIn, R.id.txtEmail, "grace@example.org");
        typePassword(signIn, "compiler2");
        click(signIn, R.id.btnSignIn);
        assertFalse(signIn.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The refusal appears as a dialog carrying the screen's own invalid-credentials string, in
        // the dialog's lblMessage label.
        assertEquals(signIn.getString(R.string.invalid_credentials_msg), text(dialog.findViewById(R.id.lblMessage)));
        // The sign-in button is enabled again after the refusal, so the user can retry.
        assertTrue(signIn.findViewById(R.id.btnSignIn).isEnabled());
    }

    @Test
    public void facebookSignInReachesTheProfile() {
        Activity signIn = open(R.id.viewSignedOut, 0, SignInActivity.class);
        // LoginManager posts its success to the main looper, and click() idles it, so the screen
        // has finished before the next check.
        click(signIn, R.id.btnFacebookSignIn);
        assertTrue(signIn.isFinishing());
        backToSettings();

        Activity profile = open(R.id.viewSignedIn, 0, ProfileActivity.class);
        assertFalse(profile.isFinishing());
        // The profile's title shows the Facebook account's name, "Facebook user".
        assertEquals("Facebook user", text(profile, R.id.lblTitle));
    }

    /** Clicks the item-th row of a Settings account section, which must be showing. */
    private Activity open(int section, int item, Class<? extends Activity> screen) {
        View rows = _settings.get().findViewById(section);
        // Clicking a row only makes sense when its section is the one on show, so the section is
        // checked first.
        assertEquals(View.VISIBLE, rows.getVisibility());
        ((ViewGroup) rows).getChildAt(item).performClick();
        Intent intent = shadowOf(_settings.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the new screen through create, start and resume, as the system would on
        // opening it.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private void backToSettings() {
        // A pause followed by a resume runs Settings' onResume again, as when a screen opened on
        // top of it finishes.
        _settings.pause().resume();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void typePassword(Activity activity, String password) {
        ((TextView) activity.findViewById(R.id.txtPassword).findViewById(R.id.txt)).setText(password);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void clickText(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, ignoring case. The
        // first view found gets the click, and an empty list throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        // Runs every task due now on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
