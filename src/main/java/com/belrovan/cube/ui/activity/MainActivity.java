package com.belrovan.cube.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belrovan.cube.R;
import com.belrovan.cube.data.SettingsManager;

/**
 * The launcher and home screen. On first run it shows the onboarding; afterwards it shows the
 * latest news once, and offers calibration when the connected cube needs it.
 */
public final class MainActivity extends DrawerActivity {

    private static final int REQUEST_WELCOME = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_main);

        if (!SettingsManager.getWelcomeComplete(this))
            startActivityForResult(new Intent(this, WelcomeActivity.class), REQUEST_WELCOME);
        else if (SettingsManager.getShouldShowLatestNews(this))
            showNewsDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the onboarding without Done leaves the app; it shows again on the next start.
        if (requestCode == REQUEST_WELCOME && resultCode != RESULT_OK)
            finish();
    }

    public void onMenuClick(View view) {
        openDrawer();
    }

    @Override
    public void onFetchCalibrationTemperature(float temperature) {
        super.onFetchCalibrationTemperature(temperature);
        if (cube() != null && cube().isCalibrationRequired())
            showCalibrateDialog();
    }
}
