package com.belrovan.cube.ui.activity.comparecolors;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.belrovan.cube.R;
import com.belrovan.cube.data.ComparePair;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.ui.activity.DrawerActivity;
import com.belrovan.cube.ui.view.CompareCard;

import java.util.List;

/**
 * Landing screen for comparing colors. It lists recently compared pairs from settings, and it
 * starts each child screen for a result so the list can be rebuilt when the user returns.
 */
public final class CompareColorsLandingActivity extends DrawerActivity {
    /**
     * This is the only request code used here. onActivityResult ignores it and the result code, so
     * any return from a child screen refreshes the list.
     */
    private static final int REQUEST_UPDATE = 0;

    private ViewGroup _layRecentlyCompared;
    private ViewGroup _layRecentlyComparedList;

    //
    // Lifecycle Methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_compare_colors_landing);

        // Views
        this._layRecentlyCompared = (ViewGroup) findViewById(R.id.layRecentlyCompared);
        this._layRecentlyComparedList = (ViewGroup) findViewById(R.id.layRecentlyComparedList);
        findViewById(R.id.btnSelectColors).setOnClickListener(this._btnSelectColors_click);

        // Populate Recently Compared List
        updateRecentlyCompared();
    }

    //
    // Methods
    //

    /**
     * Updates the Recently Compared list. This shows the user which colors have been
     * previously compared.
     */
    private void updateRecentlyCompared() {
        // The list is rebuilt from settings on every call. The container is cleared first, so
        // repeated refreshes don't stack duplicate cards. An empty list hides the whole Recently
        // Compared section.
        List<ComparePair> comparePairList = SettingsManager.getRecentComparedColorsList(this);

        // If the list is empty don't show the container views
        this._layRecentlyCompared.setVisibility(comparePairList.isEmpty() ? View.GONE : View.VISIBLE);

        // Remove any views currently attached to the list container
        this._layRecentlyComparedList.removeAllViews();

        // Add the list views for each comparison
        for (ComparePair comparePair : comparePairList) {
            CompareCard cardView = new CompareCard(this);
            cardView.setComparePair(comparePair);
            cardView.setOnClickListener(
                    createRecentCompareClickListener(comparePair.swatch1, comparePair.swatch2));
            this._layRecentlyComparedList.addView(cardView);
        }
    }

    /**
     * Creates an OnClickListener for a Recently Compared item so the user can easily go
     * back and view the recent color comparison work.
     *
     * @param refSwatch The reference color for the View.
     * @param comSwatch The comparison color for the View.
     * @return An OnClickListener for the Recently Compared item.
     */
    private OnClickListener createRecentCompareClickListener(final Swatch refSwatch, final Swatch comSwatch) {
        // Each listener captures the swatches of its own pair, so every card reopens exactly the
        // comparison it shows.
        return new OnClickListener() {
            public void onClick(View v) {
                startSideBySideActivity(refSwatch, comSwatch);
            }
        };
    }

    /**
     * Starts the Side By Side View with reference and comparison colors.
     *
     * @param refSwatch The reference color for side by side view.
     * @param comSwatch The comparison color for side by side view.
     */
    private void startSideBySideActivity(Swatch refSwatch, Swatch comSwatch) {
        Intent sideBySideIntent = new Intent(this, SideBySideActivity.class);
        sideBySideIntent.putExtra(SideBySideActivity.EXTRA_REF_SWATCH, refSwatch);
        sideBySideIntent.putExtra(SideBySideActivity.EXTRA_COM_SWATCH, comSwatch);
        // This is started for a result only so that coming back refreshes the list. Side by side
        // can add new pairs to the recent list when the user rescans.
        startContentTransitionActivityForResult(sideBySideIntent, REQUEST_UPDATE);
    }

    //
    // Overrides
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is refreshed on every return, including a cancel, because either child screen
        // may have added a recent pair.
        super.onActivityResult(requestCode, resultCode, data);

        // Update the recently compared list
        updateRecentlyCompared();
    }

    //
    // Event listeners
    //

    private final OnClickListener _btnSelectColors_click = new OnClickListener() {
        public void onClick(View v) {
            // Select Colors
            Intent compareColorSelectIntent = new Intent(CompareColorsLandingActivity.this, CompareColorsSelectActivity.class);
            startActivityForResult(compareColorSelectIntent, REQUEST_UPDATE);
        }
    };
}
