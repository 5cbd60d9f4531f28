/*
 * Provides the shared base for the app's screens: it builds the window and custom toolbar, keeps a
 * Bluetooth connection to the cube alive, and turns the cube's listener callbacks into UI updates
 * and saved scans. While the activity is resumed, a Bluetooth state receiver and a single queued
 * connect runnable retry the connection, and onPause tears both down. Once connected,
 * onConnectSuccess attaches this activity as the cube's listener and requests readings whose
 * replies arrive in the matching onFetch callbacks. Live scans are adjusted, saved as user
 * swatches and opened in ColorDataActivity, while calibration, sign-in, payment and news dialogs
 * are created on demand and fed the matching events.
 */
package com.belrovan.cube.ui.activity;

import android.app.ActivityOptions;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrovan.cube.ApplicationEx;
import com.belrovan.cube.R;
import com.belrovan.cube.bt.Cube;
import com.belrovan.cube.bt.CubeListener;
import com.belrovan.cube.bt.CubeManager;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.ui.activity.account.ChooseSubscriptionActivity;
import com.belrovan.cube.ui.activity.account.ManageSubscriptionActivity;
import com.belrovan.cube.ui.activity.colordata.ColorDataActivity;
import com.belrovan.cube.ui.dialog.CalibrateDialog;
import com.belrovan.cube.ui.dialog.auth.AuthenticationDialog;
import com.belrovan.cube.ui.dialog.auth.LatestNewsDialog;
import com.belrovan.cube.ui.view.AuthenticationPager;
import com.belrovan.cube.ui.view.CircleCard;
import com.belrovan.cube.ui.view.PicoButton;
import com.belrovan.cube.util.BTUtils;
import com.belrovan.cube.util.FBAnalytics;
import com.belrovan.cube.util.StripeApiHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class BaseActivity extends AppCompatActivity implements CubeManager.CubeConnectorWrapper, CubeListener {
    /**
     * Milliseconds to wait before reconnecting after Bluetooth switches on or a connect fails; a
     * disconnect retries at once instead.
     */
    private final static int CONNECT_RETRY_DELAY = 2000;


    private final Handler _handler = new Handler();
    /**
     * Connects only when no cube is present, so an attempt that fires after another path already
     * connected does nothing.
     */
    private final Runnable _connectRunnable = new Runnable() {
        public final void run() {
            CubeManager manager = CubeManager.get(BaseActivity.this);

            if (manager.cube() == null) {
                manager.connect(BaseActivity.this);
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so Bluetooth state changes are seen only
     * while resumed. Intermediate states such as turning on or off, and a missing extra that
     * defaults to ERROR, are ignored.
     */
    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {

                    case BluetoothAdapter.STATE_ON:
                        Log.i("Cube-" + BaseActivity.class.getSimpleName(), "BT enabled");
                        tryConnect(CONNECT_RETRY_DELAY);
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        Log.i("Cube-" + BaseActivity.class.getSimpleName(), "BT disabled");
                        CubeManager.get(BaseActivity.this).disconnect(false);
                        break;
                }
            }
        }
    };

    /**
     * Action bar elevation in pixels, read once in onCreate and exposed to subclasses through
     * elevation().
     */
    private int _elevation;
    private TextView _lblToolbarTitle;
    private PicoButton _btnPico;
    /**
     * Non-null only from showCalibrateDialog until the dialog is dismissed; cube connect,
     * disconnect and calibration callbacks are forwarded to it during that time.
     */
    private CalibrateDialog _calibrateDialog;
    /**
     * Created on first use by showAuthenticationDialog and reused afterwards, so its listeners are
     * set only once.
     */
    private AuthenticationDialog _authenticationDialog;
    private LatestNewsDialog _latestNewsDialog;

    /**
     * Relays payment outcomes to the authentication dialog; success passes a null error.
     */
    private final StripeApiHelper.StripeApiHelperPaymentCallback _stripePaymentCallback = new StripeApiHelper.StripeApiHelperPaymentCallback() {
        @Override
        public void onPaymentSuccess() {
            _authenticationDialog.onStripePaymentResultCallback(null);
        }

        @Override
        public void onPaymentFailure(StripeApiHelper.StripeApiError error) {
            _authenticationDialog.onStripePaymentResultCallback(error);
        }
    };

    /**
     * Subclasses call this overload with their layout instead of plain onCreate. The
     * content-transitions feature has to be requested before setContentView, which Android
     * enforces. The toolbar title label is looked up before setTitle(getTitle()) so that call puts
     * the activity's title into the label.
     */
    protected void onCreate(Bundle savedInstanceState, int layoutResourceId) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        setContentView(layoutResourceId);
        _elevation = getResources().getDimensionPixelSize(R.dimen.action_bar_elevation);

        overridePendingTransition(R.anim.activity_in, R.anim.hold);

        Toolbar toolbar = findViewById(R.id.toolbar);
        _lblToolbarTitle = findViewById(R.id.lblToolbarTitle);
        _btnPico = new PicoButton((CircleCard) findViewById(R.id.btnPico));

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        setTitle(getTitle());
        StripeApiHelper.get(this).setCallback(_stripePaymentCallback);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes view inflation for this activity through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result, whatever its request code, is also passed to StripeApiHelper.
        StripeApiHelper.get(this).handleOnPaymentResult(requestCode, data);
    }

    /**
     * The toolbar's Up arrow, enabled in onCreate, goes back. DrawerActivity opens its drawer
     * instead.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the leaving animation replaces the default one; it mirrors the
        // activity_in and hold pair set in onCreate.
        overridePendingTransition(R.anim.hold, R.anim.activity_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(_receiver);
        // a queued retry waits for onResume, which tries again
        _handler.removeCallbacks(_connectRunnable);
        // Stops any connection attempt in progress while the activity is not in front.
        CubeManager.get(this).cancelConnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(_receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Shown without animation so the button matches the current connection as soon as the
        // screen returns.
        updatePicoBtnStatus(false);

        // When a cube is already connected, only its listener is pointed at this activity;
        // otherwise a connect attempt is queued right away.
        if (cube() == null) {
            tryConnect(0);
        }
        else {
            attachCubeListener();
        }
    }

    /**
     * Click handler that returns to MainActivity: CLEAR_TOP finishes the activities above an
     * existing MainActivity, and SINGLE_TOP reuses that instance instead of creating a new one.
     * MainActivity itself ignores the click.
     */
    public void onHomeClick(View srcView) {
        if (this instanceof MainActivity) {
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * A connected cube is asked for a live color, which arrives later through onFetchLiveColor.
     * With no cube and Bluetooth off, the system prompt to enable Bluetooth opens; with no cube
     * and Bluetooth on, only the status is refreshed. The button status is refreshed in every
     * case.
     */
    public final void onPicoClick(View srcView) {
        if (cube() != null) {
            cube().fetchLiveColor();
        }
        else if (!BTUtils.isBTEnabled(this)) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }

        updatePicoBtnStatus(true);
    }

    /**
     * The listener is attached before the fetch requests so their replies reach this activity:
     * temperature and calibration temperature are stored on the cube, the idle timer is corrected,
     * stored colors are logged and the version may lift matching restrictions.
     */
    public void onConnectSuccess() {
        ((ApplicationEx)getApplication()).startTimerIfAlwaysOn();
        updatePicoBtnStatus(true);
        attachCubeListener();

        if (_calibrateDialog != null) {
            _calibrateDialog.onConnectSuccess();
        }

        if (cube() != null) {
            cube().fetchTemperature();
            cube().fetchCalibrationTemperature();
            cube().fetchIdleTimerValue();
            cube().fetchStoredColors();
            cube().fetchVersion();
        }
    }

    /**
     * Retries every 2 seconds for as long as attempts fail, until onPause removes the queued
     * retry.
     */
    public void onConnectFail() {
        Toast.makeText(this, R.string.device_connect_failure, Toast.LENGTH_LONG).show();
        tryConnect(CONNECT_RETRY_DELAY);
    }

    /**
     * The manager is told to disconnect before the status refresh, and reconnecting is tried
     * immediately rather than after the retry delay.
     */
    public void onDisconnect(Throwable throwable) {
        Log.i("Cube-" + getClass().getSimpleName(), "Cube disconnected");

        ((ApplicationEx)getApplication()).stopTimer();

        CubeManager.get(this).disconnect(true);
        updatePicoBtnStatus(true);
        tryConnect(0);

        if (_calibrateDialog != null) {
            _calibrateDialog.onDisconnect(throwable);
        }
    }

    public final void onFetchStoredColors(LAB[] colors) {
        Log.i("Cube-" + getClass().getSimpleName(), colors.length + " stored colors deleted");
    }

    /**
     * Example: a reading of L 50, a 10, b -5 with adjustments of 1, 0 and 2 is saved as L 51, a
     * 10, b -3.
     */
    public final void onFetchLiveColor(LAB color) {
        ((ApplicationEx)getApplication()).startTimerIfAlwaysOn();
        // Live scans restart the always-on timer, get the Lab adjustment from Settings and are
        // then handled as adjusted colors.
        onFetchAdjustedColor(new LAB(color.l + SettingsManager.getLAdjustment(this),
                color.a + SettingsManager.getAAdjustment(this), color.b + SettingsManager.getBAdjustment(this)));
    }

    /**
     * The serial number is read before saving and is null without a cube. Analytics and the color
     * data screen run only after insertSwatch succeeds; any exception shows a toast and opens
     * nothing.
     */
    public void onFetchAdjustedColor(LAB color) {

        Log.i("Cube-" + getClass().getSimpleName(), "Color fetched: " + color.toString());
        String serial = cube() != null ? cube().getSerialNumber() : null;

        try {
            UserSwatch swatch = UserDataManager.get(this).insertSwatch(new UserSwatch(color), 0L);

            FBAnalytics.get(this).logScan(color, serial);
            startScannedColorDataActivity(swatch);
        }
        catch (Exception exception) {
            Log.e("Cube-" + getClass().getSimpleName(), String.valueOf(exception.getMessage()));
            Toast.makeText(this, R.string.save_swatch_failure, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Progress is dropped when no calibration dialog is open.
     */
    public void onCalibratingWithProgress(int progress, int max) {
        if (_calibrateDialog != null) {
            _calibrateDialog.onCalibratingWithProgress(progress, max);
        }
    }

    public void onFinishCalibrating() {
        if (_calibrateDialog != null) {
            _calibrateDialog.onFinishCalibrating();
        }
    }

    public void onFetchIdleTimerValue(int value) {
        Log.i("Cube-" + getClass().getSimpleName(), "Idle timer received: " + value);

        // Keep the cube's idle timer at 300
        if (value != Cube.DEFAULT_IDLE_TIMER && cube() != null) {
            cube().sendIdleTimerValue(Cube.DEFAULT_IDLE_TIMER);
        }
    }

    public final void onSetIdleTimerValue(int value) {
        Log.i("Cube-" + getClass().getSimpleName(), "Idle timer updated: " + value);
    }

    public void onFetchBatteryLevel(int level) {
        Log.i("Cube-" + getClass().getSimpleName(), "Battery received: " + level);
    }

    public final void onFetchBrightness(float bright) {}
    /**
     * Readings are kept on the cube object and dropped if the cube disconnected in between.
     */
    public void onFetchTemperature(float temperature) {
        if (cube() != null) cube().ambientTemp = temperature;
    }
    public void onFetchCalibrationTemperature(float temperature) {
        if (cube() != null) cube().calibrationTemp = temperature;
    }

    public void onFetchVersion(int version) {
        Log.i("Cube-" + getClass().getSimpleName(), "Cube version: " + version);

        // A version of 0 turns matching restrictions off in settings; no other version turns them
        // back on here.
        if (version == 0) {
            Log.i("Cube-" + getClass().getSimpleName(), "Special Cube detected: removing paint matching restrictions");
            SettingsManager.setMatchingRestrictionsDisabled(this);
        }
    }

    /**
     * Clearing the scan flag lets the button leave the Scanning state.
     */
    public final void onEndScanRequest() {
        if (cube() != null) {
            cube().isScanRequestActive = false;
            updatePicoBtnStatus(true);
        }
    }



    /**
     * Empty hooks for subclasses; the authentication dialog's sign-in listener calls
     * onAuthStateChange and updateNotificationIndicator, and its subscription listener calls
     * onSubscriptionStateChange.
     */
    protected void onAuthStateChange() {}
    protected void onSubscriptionStateChange() {}

    protected void updateNotificationIndicator() {}

    protected final void attachCubeListener() {
        if (cube() != null) {
            cube().setListener(this);
        }
    }

    /**
     * Joins five string resources into one text, with the second and fourth underlined and
     * clickable; the second opens a web page in WebActivity. A ClickableSpan reacts only when the
     * TextView showing it uses a movement method such as LinkMovementMethod.
     */
    protected final Spannable createTOSString() {
        SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.create_account_agreement_1));

        SpannableString span = new SpannableString(getString(R.string.create_account_agreement_2));
        span.setSpan(new UnderlineSpan(), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ClickableSpan() {
            public final void onClick(View widget) {
                startWebActivity("http://legal.example/terms");
            }
        }, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(span);

        text.append(getString(R.string.create_account_agreement_3));

        span = new SpannableString(getString(R.string.create_account_agreement_4));
        span.setSpan(new UnderlineSpan(), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ClickableSpan() {
            public final void onClick(View widget) {
            }
        }, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(span);

        text.append(getString(R.string.create_account_agreement_5));

        return text;
    }

    /**
     * The swatch travels as an intent extra, and CLEAR_TOP removes activities stacked above an
     * existing ColorDataActivity in the task.
     */
    protected final void startScannedColorDataActivity(Swatch swatch) {
        Intent intent = new Intent(this, ColorDataActivity.class);
        intent.putExtra(ColorDataActivity.EXTRA_SWATCH, swatch);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected final void startWebActivity(String strUrl) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra(WebActivity.EXTRA_URL, strUrl);
        startActivity(intent);
    }

    /**
     * Final so subclasses cannot change how activities are started.
     */
    public final void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    public final void startActivityForResult(Intent intent, int code) {
        super.startActivityForResult(intent, code);
    }

    /**
     * Scene transition options are passed only on API 21 through 23; any other version, for
     * example 24, starts the activity without them.
     */
    protected final void startContentTransitionActivity(Intent intent) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)) {
            startActivity(intent);
        }
        else {
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        }
    }

    /**
     * Same version rule as startContentTransitionActivity; the given pairs name the shared
     * elements for the transition.
     */
    protected final void startContentTransitionActivityForResult(Intent intent, int requestCode, Pair... elements) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)) {
            startActivityForResult(intent, requestCode);
        }
        else {
            startActivityForResult(intent, requestCode, ActivityOptions.makeSceneTransitionAnimation(this, elements).toBundle());
        }
    }

    /**
     * Returns early while a dialog is open, so at most one exists. Clearing the field on dismiss
     * allows a new one and stops forwarding cube events to the old one.
     */
    protected final void showCalibrateDialog() {
        if (_calibrateDialog != null) {
            return;
        }

        _calibrateDialog = new CalibrateDialog(this);
        _calibrateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public final void onDismiss(DialogInterface dialog) {
                _calibrateDialog = null;
            }
        });

        _calibrateDialog.show();
    }

    /**
     * A non-null target plan overrides the requested page and opens the Subscription page with
     * that plan; otherwise the requested page opens only while the activity is not finishing.
     */
    protected final void showAuthenticationDialog(AuthenticationPager.AuthenticationPage page, String subscriptionTargetPlan) {
        if(_authenticationDialog == null) {
            _authenticationDialog = new AuthenticationDialog(this);
            _authenticationDialog.setOnSignInSuccessListener(new AuthenticationDialog.OnSignInSuccessListener() {
                @Override
                public void onSuccess() {
                    onAuthStateChange();
                    updateNotificationIndicator();
                }
            });
            _authenticationDialog.setOnSubscriptionSuccessListener(new AuthenticationDialog.OnSubscriptionSuccessListener() {
                @Override
                public void onSuccess() {
                    onSubscriptionStateChange();
                }
            });

            // Payments that need an extra step are handed to StripeApiHelper with this activity;
            // activity results reach the same helper in onActivityResult.
            _authenticationDialog.setOnPaymentRequiresActionListener(new AuthenticationDialog.OnPaymentRequiresActionListener() {
                @Override
                public void onRequiresAction(String clientSecret, String paymentIntentId) {
                    StripeApiHelper.get(BaseActivity.this).confirmPayment(BaseActivity.this, clientSecret, paymentIntentId);
                }
            });
        }

        if (subscriptionTargetPlan != null) {
            _authenticationDialog.setSubscriptionTargetPlan(subscriptionTargetPlan);
            _authenticationDialog.show(AuthenticationPager.AuthenticationPage.Subscription);
        }
        else {
            if (!isFinishing()) {
                _authenticationDialog.show(page);
            }
        }
    }

    /**
     * The dialog is reused, but its listener is replaced on each call. News is marked viewed even
     * when the activity is finishing and nothing is shown. Find more opens subscription management
     * when the account has the required permission, and subscription choice for a result
     * otherwise.
     */
    protected final void showNewsDialog() {
        if (_latestNewsDialog == null) {
            _latestNewsDialog = new LatestNewsDialog(this);
        }

        _latestNewsDialog.setOnResultListener(new LatestNewsDialog.OnResultListener() {
            @Override
            public void onFindMoreResult() {
                if (PaletteApi.get(BaseActivity.this).hasPantonePermission()) {
                    Intent intent = new Intent(BaseActivity.this, ManageSubscriptionActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(BaseActivity.this, ChooseSubscriptionActivity.class);
                    startActivityForResult(intent, ChooseSubscriptionActivity.REQUEST_SUB);
                }
            }

            @Override
            public void onCloseResult() { }
        });

        if (!isFinishing()) {
            _latestNewsDialog.show();
        }

        SettingsManager.setLatestNewsViewedComplete(this);
    }

    /**
     * With the custom label present, the text goes there and the built-in title is cleared so it
     * isn't shown twice; before onCreate finds the label, the default title is used.
     */
    @Override
    public final void setTitle(CharSequence title) {
        if (_lblToolbarTitle != null) {
            _lblToolbarTitle.setText(title);
            super.setTitle(null);
        }
        else {
            super.setTitle(title);
        }
    }

    /**
     * Same routing as setTitle(CharSequence), for a string resource.
     */
    @Override
    public final void setTitle(int resId) {
        if (_lblToolbarTitle != null) {
            _lblToolbarTitle.setText(resId);
            super.setTitle(null);
        }
        else {
            super.setTitle(resId);
        }
    }


    protected final PicoButton picoBtn() {
        return _btnPico;
    }

    /**
     * Queried from the manager on every call and null while disconnected, which is why callers
     * check it each time.
     */
    protected final Cube cube() {
        return CubeManager.get(this).cube();
    }

    protected final int elevation() {
        return _elevation;
    }

    private void tryConnect(int delay) {
        // Removing the pending attempt first keeps at most one connect attempt queued. A delay of
        // 0 runs it on the next loop pass.
        _handler.removeCallbacks(_connectRunnable);

        if (delay > 0) {
            _handler.postDelayed(_connectRunnable, delay);
        }
        else {
            _handler.post(_connectRunnable);
        }
    }

    /**
     * Disconnected wins over Scanning, which wins over Ready; the scan flag is cleared in
     * onEndScanRequest.
     */
    private void updatePicoBtnStatus(boolean animated) {
        PicoButton.Status status;

        if (cube() == null) {
            status = PicoButton.Status.Disconnected;
        }
        else if (cube().isScanRequestActive) {
            status = PicoButton.Status.Scanning;
        }
        else {
            status = PicoButton.Status.Ready;
        }

        _btnPico.setStatus(status, animated);
    }
}
