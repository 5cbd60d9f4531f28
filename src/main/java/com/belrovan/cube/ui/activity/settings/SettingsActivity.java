/*
 * Shows the app's settings screen and keeps each row in step with stored settings, the connected
 * device and the signed-in account. onCreate binds the views and fills them from SettingsManager,
 * and the cube callbacks inherited from DrawerActivity redraw the device card. A battery value of
 * -1 means "unknown": it draws the card and asks the device for its level, and the reply comes
 * back through onFetchBatteryLevel with a real value. Each picker or switch saves through
 * SettingsManager first and then refreshes its own row or the application timer. The demo section
 * is hidden in every build except Debug.
 */
package com.belrovan.cube.ui.activity.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.belrovan.cube.ApplicationEx;
import com.belrovan.cube.Constants;
import com.belrovan.cube.R;
import com.belrovan.cube.ReleaseMode;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.ui.activity.DrawerActivity;
import com.belrovan.cube.ui.dialog.LABAdjustmentDialog;
import com.belrovan.cube.ui.view.CardItem;
import com.belrovan.cube.ui.view.CardSwitchItem;
import com.belrovan.cube.ui.view.DeviceDetailsView;
import com.google.firebase.auth.FirebaseAuth;

public final class SettingsActivity extends DrawerActivity
        implements CompoundButton.OnCheckedChangeListener {
    //----------------------------------------------------------------------------------------------
    private DeviceDetailsView _deviceDetails;
    private CardSwitchItem    _itemAlwaysOn;
    private CardItem          _itemRgbColorProfile, _itemCmykColorProfile, _itemLabAdjustment;
    /**
     * The two account rows are only toggled in onResume, so their visibility follows the current
     * sign-in each time the screen comes back to the front.
     */
    private View              _viewSignedIn, _viewSignedOut;
    //----------------------------------------------------------------------------------------------

    //region << Activity >>
    //----------------------------------------------------------------------------------------------
    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        // The two-argument onCreate of DrawerActivity is given this screen's layout, and every
        // findViewById below looks up a view from it, so this call must come first.
        super.onCreate(savedInstanceState, R.layout.activity_settings);
        _deviceDetails      = findViewById(R.id.deviceDetails);
        _itemAlwaysOn       = findViewById(R.id.itemAlwaysOn);
        _itemRgbColorProfile = findViewById(R.id.itemRgbColorProfile);
        _itemCmykColorProfile = findViewById(R.id.itemCmykColorProfile);
        _itemLabAdjustment = findViewById(R.id.itemLabAdjustment);
        _viewSignedIn       = findViewById(R.id.viewSignedIn);
        _viewSignedOut      = findViewById(R.id.viewSignedOut);
        //------------------------------------------------------------------------------------------
        setTitle(R.string.settings);
        //------------------------------------------------------------------------------------------
        _itemAlwaysOn.setOn(SettingsManager.getAlwaysOn(this));
        _itemAlwaysOn.setListener(this);
        //------------------------------------------------------------------------------------------
        updateRgbColorProfileItem();
        updateCmykColorProfileItem();
        // -1 stands for an unknown battery level, so the card is drawn without one and a fetch is
        // started if a cube is connected.
        updateDetailsView(-1);
        //------------------------------------------------------------------------------------------
        if (Constants.RELEASE_MODE != ReleaseMode.Debug)
            findViewById(R.id.layDemo).setVisibility(View.GONE);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected final void onResume()
    {
        super.onResume();
        // The account rows follow the sign-in made on SignIn/SignUpActivity and undone on ProfileActivity.
        boolean signedIn = FirebaseAuth.getInstance().getCurrentUser() != null;
        // Exactly one of the two rows is visible at any time, since both are set from the same
        // flag.
        _viewSignedIn.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        _viewSignedOut.setVisibility(signedIn ? View.GONE : View.VISIBLE);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected final void onDestroy()
    {
        super.onDestroy();
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << UI >>
    //----------------------------------------------------------------------------------------------
    private void updateDetailsView(int battery)
    {
        // With no cube the card is cleared. Otherwise it shows the default name, the serial and
        // the given level. Only -1 starts a fetch, so the reply cannot loop: connect gives
        // updateDetailsView(-1), which fetches; onFetchBatteryLevel(80) then gives
        // updateDetailsView(80), which draws 80 and stops.
        if (cube() != null) {
            _deviceDetails.setDevice(    getString(R.string.default_device_name)    ,
                    cube().getSerialNumber(), battery    );
            if (battery == -1)
                cube().fetchBatteryLevel();
        }
        else _deviceDetails.clearDevice();
    }
    //----------------------------------------------------------------------------------------------
    private void updateRgbColorProfileItem()
    {
        // The subtitle is reread from SettingsManager rather than taken from the dialog, so it
        // shows whatever was actually stored.
        _itemRgbColorProfile.setSubtitle(SettingsManager.getRGBColorProfileName(this));
    }
    //----------------------------------------------------------------------------------------------
    private void updateCmykColorProfileItem()
    {
        _itemCmykColorProfile.setSubtitle(SettingsManager.getCMYKColorProfileName(this));
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Cube Events >>
    //----------------------------------------------------------------------------------------------
    @Override
    public void onConnectSuccess()
    {
        super.onConnectSuccess();
        // A new connection resets the level to unknown, which also asks the new device for its
        // battery.
        updateDetailsView(-1);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public final void onDisconnect(Throwable t)
    {
        super.onDisconnect(t);
        // Passing -1 here clears the card if cube() no longer returns a device; if it still does,
        // another battery fetch is requested.
        updateDetailsView(-1);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public final void onFetchBatteryLevel(int level)
    {
        super.onFetchBatteryLevel(level);
        // The reported level is passed on as is, so no further fetch is started unless the device
        // itself reports -1.
        updateDetailsView(level);
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Setting Events >>
    //----------------------------------------------------------------------------------------------
    @Override
    public final void onCheckedChanged(CompoundButton view, boolean on)
    {
        // The choice is stored before anything else, whether or not a cube is connected. Turning
        // it on pings the cube and starts the timer only when one is connected; with no cube, only
        // the saved value changes. Turning it off stops the timer in every case.
        SettingsManager.saveAlwaysOn(this, on);
        ApplicationEx app = (ApplicationEx) getApplication();
        if (on) {
            if (cube() != null) {
                cube().sendPing();
                app.startTimerIfAlwaysOn();
            }
        }
        else app.stopTimer();
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Actions >>
    //----------------------------------------------------------------------------------------------
    public final void onRgbColorProfileClick(View view)
    {
        // which is the position of the tapped row in rgbColorProfileNames(), and that position is
        // saved as the profile id, so ids follow the order of that list.
        DialogInterface.OnClickListener l =
                new DialogInterface.OnClickListener() { @Override public final void onClick(
                        DialogInterface dialog, int which) {
                    SettingsManager.saveRGBColorProfileId(SettingsActivity.this, which);
                    updateRgbColorProfileItem();
                } };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_list_item_1, SettingsManager.rgbColorProfileNames());
        // The list comes from an adapter with no buttons; tapping a row runs the listener, and
        // AlertDialog closes list dialogs on an item tap.
        new AlertDialog.Builder(this).setAdapter(adapter, l).create().show();
    }
    //----------------------------------------------------------------------------------------------
    public final void onCmykColorProfileClick(View view)
    {
        // Same flow as the RGB picker, using the CMYK list and the CMYK save call.
        DialogInterface.OnClickListener l =
                new DialogInterface.OnClickListener() { @Override public final void onClick(
                        DialogInterface dialog, int which) {
                    SettingsManager.saveCMYKColorProfileId(SettingsActivity.this, which);
                    updateCmykColorProfileItem();
                } };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_list_item_1, SettingsManager.cmykColorProfileNames());
        new AlertDialog.Builder(this).setAdapter(adapter, l).create().show();
    }
    /**
     * The dialog opens with the stored L, a and b values, and nothing is saved unless OK is
     * pressed.
     */
    public final void onLabAdjustmentClick(View view)
    {
        float l = SettingsManager.getLAdjustment(this);
        float a = SettingsManager.getAAdjustment(this);
        float b = SettingsManager.getBAdjustment(this);
        new LABAdjustmentDialog(this, l, a, b, new LABAdjustmentDialog.OnOKListener() {
            @Override
            public final void onOK(float l, float a, float b)
            {
                // These l, a and b are the values returned from the dialog, which hide the stored
                // values read above.
                SettingsManager.saveLabAdjustment(SettingsActivity.this, l, a, b);
            }
        }).show();
    }
    //----------------------------------------------------------------------------------------------
    public final void onSignInClick(View view)
    {
        // These three actions only open other screens; onResume refreshes the account rows when
        // the user returns.
        startActivity(new Intent(this, SignInActivity.class));
    }
    //----------------------------------------------------------------------------------------------
    public final void onSignUpClick(View view)
    {
        startActivity(new Intent(this, SignUpActivity.class));
    }
    //----------------------------------------------------------------------------------------------
    public final void onProfileClick(View view)
    {
        startActivity(new Intent(this, ProfileActivity.class));
    }
    //----------------------------------------------------------------------------------------------
    //endregion
}
