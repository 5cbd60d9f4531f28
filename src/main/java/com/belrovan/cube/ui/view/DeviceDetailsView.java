/*
 * Shows either a connected device's name, serial and battery level, or a not-connected
 * placeholder, switching between the two through setConnected. clearDevice and setDevice each set
 * visibility first and then fill the labels and the battery view. The constructor calls
 * clearDevice, so the view starts in the disconnected state.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrovan.cube.R;

public final class DeviceDetailsView extends FrameLayout {
    private View _layDeviceDetails;
    private View _lblNoDevice;
    private TextView _lblName;
    private TextView _lblSerial;
    private BatteryView _batteryView;

    public DeviceDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_device_details, this, true);

        _layDeviceDetails = findViewById(R.id.layDeviceDetails);
        _lblNoDevice = findViewById(R.id.lblNoDevice);
        _lblName = findViewById(R.id.lblName);
        _lblSerial = findViewById(R.id.lblSerial);
        _batteryView = findViewById(R.id.batteryView);

        clearDevice();
    }

    public final void clearDevice() {
        setConnected(false);
        _lblName.setText(getContext().getString(R.string.device_not_connected));
        _lblSerial.setText("-");
        // The battery view gets -1 here, while setDevice passes the caller's value through
        // unchanged.
        _batteryView.setPercent(-1);
    }

    public final void setDevice(String name, String serial, int battery) {
        setConnected(true);
        _lblName.setText(name);
        _lblSerial.setText(serial);
        _batteryView.setPercent(battery);
    }

    private void setConnected(boolean connected) {
        // The details block and the battery view are shown together, and the no-device label is
        // their opposite, so only one of the two states is visible at a time.
        _layDeviceDetails.setVisibility(connected ? View.VISIBLE : View.GONE);
        _batteryView.setVisibility(connected ? View.VISIBLE : View.GONE);
        _lblNoDevice.setVisibility(connected ? View.GONE : View.VISIBLE);
    }
}
