/*
 * Drives the app's start, onboarding, drawer and terms page the way a user reaches them, using the
 * Screens helpers to start each screen from the intent the previous one recorded. Each test begins
 * from Screens.fresh state with a StandInApi running and fine location granted, then launches
 * MainActivity through the package's launch intent. The onboarding is a request for a result from
 * MainActivity, so the test starts WelcomeActivity itself and hands its result code back with
 * receiveResult. Persisted flags in SettingsManager decide whether a launch onboards, shows the
 * latest news or goes straight home.
 */
package com.belrovan.cube.ui.activity;

import static com.belrovan.cube.ui.activity.Screens.dialogView;
import static com.belrovan.cube.ui.activity.Screens.next;
import static com.belrovan.cube.ui.activity.Screens.start;
import static com.belrovan.cube.ui.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belrovan.cube.ApplicationEx;
import com.belrovan.cube.R;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.paletteApi.StandInApi;
import com.belrovan.cube.ui.activity.account.SubscriptionInfoActivity;
import com.belrovan.cube.ui.activity.capturedcolors.CapturedColorsActivity;
import com.belrovan.cube.ui.activity.collections.CollectionsActivity;
import com.belrovan.cube.ui.activity.comparecolors.CompareColorsLandingActivity;
import com.belrovan.cube.ui.activity.settings.SettingsActivity;
import com.belrovan.cube.ui.activity.settings.SignInActivity;
import com.belrovan.cube.ui.dialog.auth.LatestNewsDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, the onboarding without a cube, the drawer and the terms page, as a user reaches them
 * (the drawer's account item is in AccountScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Launches use this application's package manager and shadow, so recorded started intents and
     * granted permissions all live on it.
     */
    private final ApplicationEx _app = (ApplicationEx) RuntimeEnvironment.getApplication();
    /**
     * A new one is created for each test in setUp and stopped in tearDown; no test calls it after
     * creating it.
     */
    private StandInApi _api;

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
        _api = new StandInApi();
        // Granted before any screen starts, so every launch in these tests finds fine location
        // already held.
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        _api.stop();
    }

    private MainActivity launch() throws Exception {
        // Clears the recorded intents first, so a later getNextStartedActivity sees only what this
        // launch started and not, say, the WelcomeActivity left by an earlier launch.
        shadowOf(_app).clearNextStartedActivities();
        return start(_app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName()), MainActivity.class);
    }

    /**
     * Reads the next request MainActivity made with a result and fails unless it is for
     * WelcomeActivity. The request is returned so the caller can start it and later feed its
     * result back.
     */
    private ShadowActivity.IntentForResult onboarding(MainActivity main) {
        ShadowActivity.IntentForResult welcome = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WelcomeActivity.class.getName(), welcome.intent.getComponent().getClassName());
        return welcome;
    }

    @Test
    public void firstRunOnboardsOnceThenTheNewsShowsOnce() throws Exception {
        MainActivity main = launch();
        assertSame(_app, main.getApplication());
        ShadowActivity.IntentForResult request = onboarding(main);
        WelcomeActivity welcome = start(request.intent, WelcomeActivity.class);
        ViewPager pager = welcome.findViewById(R.id.viewPager);
        // Next moves the pager off the first page; pages 2 to 4 are then set directly rather than
        // through taps.
        welcome.findViewById(R.id.btnNext).performClick();
        for (int page = 2; page <= 4; page++)
            pager.setCurrentItem(page);
        // No cube is found: the search times out and the user skips to the last page
        Screens.idle(2500);
        // After 2.5 seconds of main-looper time the latest dialog is the search's, and its Skip
        // jumps the pager to page 7, as the next line checks.
        tap(dialogView(), _app.getString(R.string.skip));
        assertEquals(7, pager.getCurrentItem());
        welcome.findViewById(R.id.btnDone).performClick();
        assertTrue(welcome.isFinishing());
        // Robolectric does not carry the welcome screen's result to MainActivity by itself, so it
        // is handed over here with the request's own intent and the result code the welcome screen
        // set.
        shadowOf(main).receiveResult(request.intent, shadowOf(welcome).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        assertFalse(main.isFinishing());
        // Done must also persist the completed onboarding, since that flag is what sends the next
        // launch straight home.
        assertTrue(SettingsManager.getWelcomeComplete(_app));

        // The next start goes straight home and shows the latest news, once
        main = launch();
        // Null means this launch started no screen at all; launch() cleared the older records, so
        // any intent here could only have come from this launch.
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog news = ShadowDialog.getLatestDialog();
        assertTrue(news instanceof LatestNewsDialog && news.isShowing());
        news.dismiss();
        launch();
        // The third launch opens no new dialog: the latest is still the dismissed news dialog, so
        // having seen the news once is remembered.
        assertSame(news, ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingTheOnboardingWithoutDoneLeavesTheApp() throws Exception {
        MainActivity main = launch();
        ShadowActivity.IntentForResult request = onboarding(main);
        WelcomeActivity welcome = start(request.intent, WelcomeActivity.class);
        // Back without Done leaves the welcome screen's result code unset, and MainActivity
        // finishes on that result.
        welcome.onBackPressed();
        shadowOf(main).receiveResult(request.intent, shadowOf(welcome).getResultCode(), null);
        assertTrue(main.isFinishing());
        assertFalse(SettingsManager.getWelcomeComplete(_app));
        // The flag was never set, so the next launch asks for the onboarding again.
        onboarding(launch());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        // Both flags are set so that the launch neither onboards nor shows the news; main's
        // recorded intents then come only from the drawer taps.
        SettingsManager.setWelcomeComplete(_app);
        SettingsManager.setLatestNewsViewedComplete(_app);
        MainActivity main = launch();
        // Each row pairs a drawer item's id with the screen class it must start. Every tap is on
        // main's views, so next() reads main's record each time.
        Object[][] items = {
                {R.id.drawerCapturedColors, CapturedColorsActivity.class},
                {R.id.drawerCollections, CollectionsActivity.class},
                {R.id.drawerCompareColors, CompareColorsLandingActivity.class},
                {R.id.drawerSubscription, SubscriptionInfoActivity.class},
                {R.id.drawerSettings, SettingsActivity.class}};
        // After the loop this holds the last screen opened, SettingsActivity, for the Up and home
        // checks.
        Activity screen = null;
        for (Object[] item : items) {
            main.findViewById((Integer) item[0]).performClick();
            // The cast is unchecked, but next() asserts that the started intent names this class
            // before building the screen.
            screen = next(main, (Class<? extends Activity>) item[1]);
            assertFalse(item[1] + " closed", screen.isFinishing());
        }
        // The Up arrow on a drawer screen is the drawer's, not back; home goes back to the home screen
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertFalse(screen.isFinishing());
        // Home is tapped on the drawer screen itself, not on main, so the intent is read from that
        // screen.
        screen.findViewById(R.id.drawerHome).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes Android bring an existing MainActivity forward and drop
        // the screens above it, instead of stacking a new one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theTermsLinkOpensTheWebPageWhoseToolbarGoesHomeOrBack() throws Exception {
        // With the onboarding marked done, SettingsActivity is started directly and no launch is
        // needed.
        SettingsManager.setWelcomeComplete(_app);
        SettingsActivity settings = start(new Intent(_app, SettingsActivity.class), SettingsActivity.class);
        tap(settings.getWindow().getDecorView(), _app.getString(R.string.sign_in_settings));
        SignInActivity signIn = next(settings, SignInActivity.class);
        TextView agreement = signIn.findViewById(R.id.lblAgreement);
        Spanned text = (Spanned) agreement.getText();
        // Clicks the first clickable span in the agreement text, which is what tapping the terms
        // link does.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);
        WebActivity web = next(signIn, WebActivity.class);
        assertEquals("http://legal.example/terms",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        web.findViewById(R.id.btnHome).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // Unlike on the drawer screens, the Up item here finishes the screen, as the next line
        // checks.
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());
    }
}
