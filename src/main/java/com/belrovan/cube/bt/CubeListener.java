/*
 * Callback contract through which a connected cube reports disconnection, stored and live color
 * samples, calibration progress and completion, temperatures, brightness, the idle timer, battery
 * level, the firmware version and the end of a scan.
 */
package com.belrovan.cube.bt;

import com.belrovan.cube.color.LAB;

public interface CubeListener {
    void onDisconnect(Throwable error);

    void onFetchStoredColors(LAB[] colorSamples);

    void onFetchLiveColor(LAB sample);

    void onCalibratingWithProgress(int progress, int calibrationTime);

    void onFinishCalibrating();

    // temperature
    void onFetchTemperature(float temp);

    void onFetchCalibrationTemperature(float temp);

    //brightness
    void onFetchBrightness(float brightness);

    // idle timer
    void onFetchIdleTimerValue(int timeMins);

    void onSetIdleTimerValue(int timeMins);

    // fetch battery level
    void onFetchBatteryLevel(int level);

    void onFetchVersion(int version);

    void onEndScanRequest();
}
