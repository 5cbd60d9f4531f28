/*
 * Wraps each subclass's layout in a shared drawer frame and keeps the drawer's account row and
 * subscription alert up to date. setContentView installs activity_drawer and inflates the
 * requested layout into its content area, so subclasses find their own views as usual.
 * updateDrawer runs on resume, on a change of sign-in state and on a notification update. Each
 * click handler closes the drawer first and then opens a screen, or the sign-in dialog for the
 * account row.
 */
package com.belrovan.cube.ui.activity;

import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belrovan.cube.R;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.ui.activity.account.AccountActivity;
import com.belrovan.cube.ui.activity.account.SubscriptionInfoActivity;
import com.belrovan.cube.ui.activity.capturedcolors.CapturedColorsActivity;
import com.belrovan.cube.ui.activity.collections.CollectionsActivity;
import com.belrovan.cube.ui.activity.collections.CollectionsAdapter;
import com.belrovan.cube.ui.activity.comparecolors.CompareColorsLandingActivity;
import com.belrovan.cube.ui.activity.settings.SettingsActivity;
import com.belrovan.cube.ui.view.AccountDrawerItem;
import com.belrovan.cube.ui.view.AuthenticationPager;
import com.belrovan.cube.ui.view.DrawerItemWithAlert;

/**
 * Puts the screen's layout inside a drawer that starts the app's main screens.
 */
public abstract class DrawerActivity extends BaseActivity {

    /**
     * Null until setContentView runs, so the drawer methods below need it to have been called
     * first.
     */
    private DrawerLayout _drawerLayout;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_drawer);
        _drawerLayout = findViewById(R.id.drawerLayout);
        // The subclass layout is attached inside drawerContent, not as the window content.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.drawerContent), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the drawer instead of going up.
        if (item.getItemId() == android.R.id.home) {
            openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onAuthStateChange() {
        super.onAuthStateChange();
        updateDrawer();
    }

    @Override
    protected void updateNotificationIndicator() {
        super.updateNotificationIndicator();
        updateDrawer();
    }

    protected void openDrawer() {
        _drawerLayout.openDrawer(Gravity.START);
    }

    protected void closeDrawer() {
        _drawerLayout.closeDrawer(Gravity.START);
    }

    protected void enableDrawer() {
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    protected void disableDrawer() {
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void onAccountClick(View view) {
        closeDrawer();
        // With no cached profile the sign-in dialog opens instead of the account screen.
        if (PaletteApi.get(this).getCachedProfile() != null)
            startDrawerActivity(new Intent(this, AccountActivity.class));
        else
            showAuthenticationDialog(AuthenticationPager.AuthenticationPage.SignIn, null);
    }

    public void onCapturedColorsClick(View view) {
        closeDrawer();
        startDrawerActivity(new Intent(this, CapturedColorsActivity.class));
    }

    public void onCollectionsClick(View view) {
        closeDrawer();
        Intent intent = new Intent(this, CollectionsActivity.class);
        intent.putExtra(CollectionsActivity.EXTRA_CATEGORY, new CollectionsAdapter.Category(getString(R.string.all_collections),
                R.drawable.ic_collections));
        intent.putExtra(CollectionsActivity.EXTRA_TYPES, new DataManager.Type[]{
                DataManager.Type.OfficialCollections, DataManager.Type.UserCollections});
        // Calls startActivity directly, so this opens even from a collections screen, with the
        // all-collections category and both official and user types.
        startActivity(intent);
    }

    public void onCompareColorsClick(View view) {
        closeDrawer();
        startDrawerActivity(new Intent(this, CompareColorsLandingActivity.class));
    }

    public void onSubscriptionClick(View view) {
        closeDrawer();
        // updateDrawer reads this same setting to decide whether the subscription alert shows.
        SettingsManager.setHasUnreadDrawerItem(this);
        startDrawerActivity(new Intent(this, SubscriptionInfoActivity.class));
    }

    public void onSettingsClick(View view) {
        closeDrawer();
        startDrawerActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Compares class names, so choosing the screen already showing, say Settings from
     * SettingsActivity, only closes the drawer.
     */
    private void startDrawerActivity(Intent intent) {
        // The screen already showing is not started again.
        if (!getClass().getName().equals(intent.getComponent().getClassName()))
            startActivity(intent);
    }

    /**
     * Relies on activity_drawer containing both views, with these exact types.
     */
    private void updateDrawer() {
        ((AccountDrawerItem) findViewById(R.id.drawerAccount)).setUser(PaletteApi.get(this).getCachedProfile());
        ((DrawerItemWithAlert) findViewById(R.id.drawerSubscription)).showAlert(SettingsManager.getHasUnreadDrawerItem(this));
    }
}
