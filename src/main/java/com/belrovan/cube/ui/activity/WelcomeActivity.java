/*
 * Walks a first-time user through an eight-page onboarding pager: four intro pages, a page that
 * waits for a cube, a connected page, a calibration page and a final ready page. Page selection
 * drives the flow. The searching page locks swiping and starts a check that first secures location
 * permission, then waits and asks CubeManager whether a cube is present. The calibration page
 * locks swiping again. Its button tells the cube to calibrate, and the cube callbacks either jump
 * to the ready page or reset the button and show a failure dialog. Every failure dialog offers
 * Skip, which jumps straight to the ready page, whose Done button records completion and finishes
 * with RESULT_OK.
 */
package com.belrovan.cube.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.belrovan.cube.R;
import com.belrovan.cube.bt.Cube;
import com.belrovan.cube.bt.CubeListener;
import com.belrovan.cube.bt.CubeManager;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.ui.dialog.AlertDialogEx;
import com.belrovan.cube.ui.view.BasePagerAdapter;
import com.belrovan.cube.ui.view.LockableViewPager;
import com.belrovan.cube.ui.view.PageIndicator;
import com.belrovan.cube.util.PermissionManager;

/**
 * Implements the cube connector and listener interfaces so connection and calibration events reach
 * this screen; the disconnect and calibration-finished overrides call the superclass version
 * before acting.
 */
public class WelcomeActivity extends BaseActivity implements CubeManager.CubeConnectorWrapper, CubeListener
{
    private final static int REQUEST_PERMISSION_LOCATION = 0;

    /**
     * Milliseconds handed to postDelayed: the searching page waits this long and then checks once
     * whether a cube is known; it does not poll.
     */
    private final static int SEARCH_TIMEOUT = 2000;

    /**
     * Page indexes shared by the page-change listener and the adapter's switch; they must stay in
     * step with getCount, which returns 8, so PAGE_READY is the last page. Pages 0 to 3 are the
     * intro pages and use literal indexes.
     */
    private final static int PAGE_SEARCHING_FOR_CUBE = 4;
    private final static int PAGE_CONNECTED = 5;
    private final static int PAGE_CALIBRATION = 6;
    private final static int PAGE_READY = 7;

    private LockableViewPager _pager;
    private PageIndicator _indicator;
    private Button _btnCalibrate;

    /**
     * Set when calibrateDevice is sent and cleared by showTryAgainDialog; onDisconnect uses it to
     * tell a failed calibration from a disconnect at any other time.
     */
    private boolean _isCalibrating = false;

    /**
     * Runs once, SEARCH_TIMEOUT ms after startSearching posts it on the pager. If a cube is known
     * by then it moves one page on, from PAGE_SEARCHING_FOR_CUBE (4) to PAGE_CONNECTED (5);
     * otherwise it shows the timeout dialog, whose buttons retry or skip.
     */
    private final Runnable _runSearchTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            final Cube cube = CubeManager.get(WelcomeActivity.this).cube();
            if (cube != null)
                _pager.setCurrentItem(_pager.getCurrentItem() + 1, true);
            else
                showTimeoutDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.activity_welcome);

        _pager = findViewById(R.id.viewPager);
        _indicator = findViewById(R.id.indicator);

        _pager.setAdapter(new Adapter());
        _indicator.setViewPager(_pager);

        // Only selection drives the flow, whether from a swipe or setCurrentItem; merely creating
        // a page does nothing, so the search starts only when page 4 is actually selected.
        _pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                switch (position)
                {
                    case PAGE_SEARCHING_FOR_CUBE:
                        // With swiping off, leaving this page is left to the search result or a
                        // dialog's Skip.
                        _pager.setSwipingEnabled(false);
                        startSearching();
                        break;
                    case PAGE_CONNECTED:
                        // Unlocked after a connection so the user can swipe on to the calibration
                        // page.
                        _pager.setSwipingEnabled(true);
                        break;
                    case PAGE_CALIBRATION:
                        // Locked again: leaving calibration is done by onFinishCalibrating or by
                        // Skip in the failure dialog.
                        _pager.setSwipingEnabled(false);
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // a pending search check must not run on a destroyed screen
        _pager.removeCallbacks(_runSearchTimeout);
    }

    /**
     * Takes one of three paths. A cube already known skips the wait and advances at once. Missing
     * location permission triggers the system request, answered in onRequestPermissionsResult,
     * which comes back here when granted. Otherwise the timeout check is scheduled. Try again and
     * cancel in both search dialogs re-enter it.
     */
    private void startSearching()
    {
        final Cube cube = CubeManager.get(this).cube();
        if (cube != null)
        {
            _pager.setCurrentItem(_pager.getCurrentItem() + 1, true);
        }
        else if (!PermissionManager.hasLocationPermission(this))
        {
            PermissionManager.requestLocationPermission(this, REQUEST_PERMISSION_LOCATION);
        }
        else
        {
            // Posted on the pager so onDestroy can remove it through the same view.
            _pager.postDelayed(_runSearchTimeout, SEARCH_TIMEOUT);
        }
    }

    /**
     * Only the calibrate button calls this, so _btnCalibrate has already been assigned by
     * createWelcomeCalibrateView. With no cube it goes straight to the failure dialog.
     */
    private void startCalibrating()
    {
        final Cube cube = CubeManager.get(this).cube();
        if (cube != null)
        {
            // Set before the command is sent, so a later disconnect on this page counts as a
            // calibration failure.
            _isCalibrating = true;
            cube.calibrateDevice();

            _btnCalibrate.setText(R.string.calibrating);
            // Disabled so a second calibration cannot be started while one runs;
            // showTryAgainDialog re-enables it.
            _btnCalibrate.setEnabled(false);
            _btnCalibrate.startAnimation(AnimationUtils.loadAnimation(this, R.anim.calibrating));
        }
        else
        {
            showTryAgainDialog();
        }
    }

    /**
     * Shown after the permission is refused. Try again and cancelling both call startSearching,
     * which asks for the permission again while it is still missing.
     */
    private void showLocationDeniedDialog()
    {
        AlertDialogEx dlg = new AlertDialogEx(this, R.string.searching_for_cube_title, R.string.loc_permission_disabled);
        dlg.addButton(R.string.try_again, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startSearching();
            }
        });
        dlg.addButton(R.string.skip, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                _pager.setCurrentItem(PAGE_READY, true);
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                startSearching();
            }
        });
        dlg.show();
    }

    /**
     * Same buttons as the permission dialog, but for a search that found no cube. Retrying goes
     * through startSearching again, so a cube that connected meanwhile advances immediately.
     */
    private void showTimeoutDialog()
    {
        AlertDialogEx dlg = new AlertDialogEx(this, R.string.searching_for_cube_title, R.string.searching_for_cube_msg);
        dlg.addButton(R.string.try_again, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startSearching();
            }
        });
        dlg.addButton(R.string.skip, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                _pager.setCurrentItem(PAGE_READY, true);
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                startSearching();
            }
        });
        if (!isFinishing()) // the delayed timeout may fire after the activity started finishing
            dlg.show();
    }

    /**
     * Puts the calibrate button back to its idle text, enabled state and no animation before the
     * dialog appears, so after OK the user can press Calibrate again.
     */
    private void showTryAgainDialog()
    {
        _isCalibrating = false;
        _btnCalibrate.setText(R.string.calibrate);
        _btnCalibrate.setEnabled(true);
        _btnCalibrate.clearAnimation();

        AlertDialogEx dlg = new AlertDialogEx(this, R.string.calibration_failed, R.string.calibration_failed_msg);
        dlg.addButton(R.string.ok, null);
        dlg.addButton(R.string.skip, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                _pager.setCurrentItem(PAGE_READY, true);
            }
        });
        dlg.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_LOCATION:
                // An empty result array, which Android delivers when the request is interrupted,
                // is treated as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSearching();
                else
                    showLocationDeniedDialog();
        }
    }

    @Override
    public void onDisconnect(Throwable reason)
    {
        super.onDisconnect(reason);

        // A disconnect while calibrating on the calibration page means calibration failed
        if (_pager.getCurrentItem() == PAGE_CALIBRATION && _isCalibrating)
        {
            showTryAgainDialog();
        }
    }

    @Override
    public void onFinishCalibrating()
    {
        super.onFinishCalibrating();

        // Jumps to the last page, 7, whichever page is showing.
        _pager.setCurrentItem(PAGE_READY, true);
    }

    /**
     * Builds each page's view on demand from its index; indexes outside 0 to 7 throw.
     */
    private final class Adapter extends BasePagerAdapter
    {
        @Override
        public int getCount()
        {
            return 8;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            final View view;
            switch (position)
            {
                case 0:
                    view = createWelcomeStartView();
                    break;
                case 1:
                    view = createWelcomeMeetCubeView();
                    break;
                case 2:
                    view = createWelcomeCareTipsView();
                    break;
                case 3:
                    view = createWelcomeGetStartedView();
                    break;
                case PAGE_SEARCHING_FOR_CUBE:
                    view = createWelcomeSearchingView();
                    break;
                case PAGE_CONNECTED:
                    view = createWelcomeSuccessView();
                    break;
                case PAGE_CALIBRATION:
                    view = createWelcomeCalibrateView();
                    break;
                case PAGE_READY:
                    view = createWelcomeReadyView();
                    break;
                default:
                    throw new RuntimeException("Invalid page index: " + position);
            }
            // The view is both attached to the container and returned as the page's key object for
            // the pager.
            container.addView(view);
            return view;
        }

        private View createWelcomeStartView()
        {
            // Inflated without a parent; instantiateItem attaches it to the pager afterward.
            final View view = LayoutInflater.from(WelcomeActivity.this).inflate(
                R.layout.page_welcome_start, null, false);

            View btnNext = view.findViewById(R.id.btnNext);
            View btnShop = view.findViewById(R.id.btnShop);

            btnNext.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    _pager.setCurrentItem(
                        _pager.getCurrentItem() + 1, true);
                }
            });

            // Opens the shop address from string resources in whatever app handles ACTION_VIEW for
            // it.
            btnShop.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        getString(R.string.url_shop)));

                    startActivity(browserIntent);
                }
            });

            return view;
        }

        private View createWelcomeMeetCubeView()
        {
            return LayoutInflater.from(WelcomeActivity.this).inflate(
                R.layout.page_welcome_meet_cube, null, false);
        }

        private View createWelcomeCareTipsView()
        {
            final View view = LayoutInflater.from(WelcomeActivity.this).inflate(
                R.layout.page_welcome_care_tips, null, false);

            View sensor = view.findViewById(R.id.imgSensor);
            // The animation starts when the pager creates the page, which can be before the page
            // is on screen.
            Animation anim = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.welcome_fade_in_out);
            sensor.startAnimation(anim);
            return view;
        }

        private View createWelcomeGetStartedView()
        {
            final View view = LayoutInflater.from(WelcomeActivity.this).inflate(
                R.layout.page_welcome_get_started, null, false);

            View btnHelp = view.findViewById(R.id.btnHelp);
            View imgButton = view.findViewById(R.id.imgButton);

            btnHelp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AlertDialogEx dlg = new AlertDialogEx(WelcomeActivity.this, R.string.get_started_title, R.string.get_started_msg);
                    dlg.addButton(R.string.got_it, null);
                    dlg.show();
                }
            });

            Animation anim = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.welcome_fade_in_out);
            imgButton.startAnimation(anim);
            return view;
        }

        private View createWelcomeSearchingView()
        {
            final View view = LayoutInflater.from(WelcomeActivity.this).inflate(
                R.layout.page_welcome_searching, null, false);

            View outline = view.findViewById(R.id.imgOutline);
            Animation anim = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.welcome_outline);
            outline.startAnimation(anim);

            return view;
        }

        private View createWelcomeSuccessView()
        {
            return LayoutInflater.from(WelcomeActivity.this).inflate(
                R.layout.page_welcome_success, null, false);
        }

        private View createWelcomeCalibrateView()
        {
            final View view = LayoutInflater.from(WelcomeActivity.this).inflate(
                R.layout.page_welcome_calibrate, null, false);

            // Kept in a field because startCalibrating and showTryAgainDialog change the button
            // from outside this page builder.
            _btnCalibrate = view.findViewById(R.id.btnCalibrate);
            View btnHelp = view.findViewById(R.id.btnHelp);

            _btnCalibrate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startCalibrating();
                }
            });
            btnHelp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AlertDialogEx dlg = new AlertDialogEx(WelcomeActivity.this, R.string.why_calibrate_title, R.string.why_calibrate_msg);
                    dlg.addButton(R.string.got_it, null);
                    dlg.show();
                }
            });
            return view;
        }

        private View createWelcomeReadyView()
        {
            final View view = LayoutInflater.from(WelcomeActivity.this).inflate(
                R.layout.page_welcome_ready, null, false);

            // Only this button marks the welcome as complete; every Skip leads to this page, so
            // skipping still ends with a press of Done.
            view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // mark tutorial as shown
                    SettingsManager.setWelcomeComplete(WelcomeActivity.this);

                    // closing activity
                    setResult(RESULT_OK);
                    finish();
                }
            });
            return view;
        }
    }

    @Override
    public void onFetchAdjustedColor(LAB color)
    {
        // colour readings are not used during the welcome flow
    }
}
