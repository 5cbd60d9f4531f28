/*
 * Lists the two subscription offerings as collapsible sections and shows one button whose label
 * and target depend on hasPantonePermission(). Both sections start collapsed, and tapping a line
 * item toggles its section with an animated arrow. The permission-based tag and button are rebuilt
 * on resume and on auth or subscription state changes, so they stay current after the user returns
 * from the manage or choose screens.
 */
package com.belrovan.cube.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrovan.cube.R;
import com.belrovan.cube.ui.activity.DrawerActivity;
import com.belrovan.cube.ui.view.ArrowView;
import com.belrovan.cube.ui.view.SubscriptionCardItem;
import com.belrovan.cube.util.TextUtils;

public class SubscriptionInfoActivity extends DrawerActivity {
    SubscriptionCardItem _paletteProLineItem, _pantoneLineItem;
    View _paletteProDesc, _pantoneDesc;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_subscription_info);

        initViews();

        setTitle(R.string.subscriptions);
        // Both sections start collapsed with no animation, so the arrows simply point down on
        // first display.
        openPalettePro(false, false);
        openPantone(false, false);
    }

    private void initViews() {
        _paletteProLineItem = findViewById(R.id.lineItem_palettePro);
        _pantoneLineItem = findViewById(R.id.lineItem_pantone);
        _paletteProDesc = findViewById(R.id.lytPalettePro);
        _pantoneDesc = findViewById(R.id.tv_pantone);

        // The open state is read back from the description's visibility and inverted, and the
        // change is animated.
        _paletteProLineItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPalettePro(!isPaletteProOpen(), true);
            }
        });
        _pantoneLineItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPantone(!isPantoneOpen(), true);
            }
        });

        initSubInfoText();
        initSubBasedUi();
    }

    private void initSubBasedUi() {
        // The permission is read again on every call, and that one value sets the tag visibility,
        // the button label and the click target.
        boolean isUserSubbedToPantone = com.belrovan.cube.paletteApi.PaletteApi.get(this).hasPantonePermission();
        _pantoneLineItem.tagView.setVisibility(isUserSubbedToPantone ? View.VISIBLE : View.GONE);
        _pantoneLineItem.tagTextView.setText(R.string.active);

        Button button = findViewById(R.id.btnUpgradeNow);
        // A permitted user gets the manage label and opens ManageSubscriptionActivity; anyone else
        // gets the upgrade label and opens ChooseSubscriptionActivity.
        button.setText(isUserSubbedToPantone ? R.string.manage : R.string.upgrade_now);
        // Each call replaces the listener, so the click uses the permission value read on the most
        // recent refresh.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isUserSubbedToPantone) {
                    Intent intent = new Intent(SubscriptionInfoActivity.this, ManageSubscriptionActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SubscriptionInfoActivity.this, ChooseSubscriptionActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    private void initSubInfoText() {
        TextView lblSubInfo = findViewById(R.id.lblSubInfo);
        lblSubInfo.setText(TextUtils.highlight(getString(R.string.choose_subscription_info), true));
    }

    private void openPalettePro(boolean open, boolean animate) {
        _paletteProLineItem.arrow.setDirection(open ? ArrowView.Direction.Up : ArrowView.Direction.Down, animate);
        _paletteProDesc.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    private boolean isPaletteProOpen() {
        // Open state is not stored in a field; visibility is the only record of it.
        return _paletteProDesc.getVisibility() == View.VISIBLE;
    }

    private void openPantone(boolean open, boolean animate) {
        _pantoneLineItem.arrow.setDirection(open ? ArrowView.Direction.Up : ArrowView.Direction.Down, animate);
        _pantoneDesc.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    private boolean isPantoneOpen() {
        return _pantoneDesc.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onAuthStateChange() {
        super.onAuthStateChange();
        // Rebuilds the tag and button when the signed-in state changes.
        initSubBasedUi();
    }

    @Override
    protected void onSubscriptionStateChange() {
        super.onSubscriptionStateChange();
        initSubBasedUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume updates the tag and button after a subscription changes in another
        // screen.
        initSubBasedUi();
    }
}
