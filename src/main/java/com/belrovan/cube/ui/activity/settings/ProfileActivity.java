/*
 * Shows the signed-in user's photo, name and email on a drawer screen and lets them sign out. The
 * activity registers itself as a Firebase auth listener in onCreate, after the views are bound,
 * and removes itself in onDestroy. Each auth change either refreshes the views from the current
 * user or, once no user is signed in, closes the screen. Signing out only calls Firebase; the
 * state change that follows is what triggers finish.
 */
package com.belrovan.cube.ui.activity.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.belrovan.cube.R;
import com.belrovan.cube.ui.activity.DrawerActivity;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public final class ProfileActivity extends DrawerActivity implements FirebaseAuth.AuthStateListener {

    private ImageView _img;
    private TextView _lblTitle;
    private TextView _lblSubtitle;


    //region Overrides
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_profile);
        // Views must be bound before the listener is added, because Firebase calls a newly added
        // listener with the current state and updateUI writes to these fields.
        initViews();

        FirebaseAuth.getInstance().addAuthStateListener(this);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        FirebaseAuth.getInstance().removeAuthStateListener(this);
    }
    //endregion

    //region Initialization
    private void initViews() {
        //noinspection ConstantConditions
        _img = (ImageView) findViewById(R.id.img);
        //noinspection ConstantConditions
        _lblTitle = (TextView) findViewById(R.id.lblTitle);
        //noinspection ConstantConditions
        _lblSubtitle = (TextView) findViewById(R.id.lblSubtitle);
    }
    //endregion

    //region Implementations
    private void updateUI(@NonNull FirebaseUser user) {
        Glide.with(this)
                .load(user.getPhotoUrl())
                .bitmapTransform(new CropCircleTransformation(Glide.get(this).getBitmapPool()))
                .into(_img);

        // With no display name, the email moves into the title and the subtitle is hidden but
        // keeps its space (INVISIBLE, not GONE). A later user who has a name makes the subtitle
        // visible again.
        if (user.getDisplayName() == null || user.getDisplayName().isEmpty()) {
            _lblTitle.setText(user.getEmail());
            _lblSubtitle.setVisibility(View.INVISIBLE);
        } else {
            _lblTitle.setText(user.getDisplayName());
            _lblSubtitle.setText(user.getEmail());
            _lblSubtitle.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region Events
    public final void onSignOutClick (@SuppressWarnings("UnusedParameters") View view) {
        FirebaseAuth.getInstance().signOut();
    }
    //endregion

    //region Firebase Callbacks
    @Override
    public final void onAuthStateChanged(@NonNull FirebaseAuth auth) {
        FirebaseUser user = auth.getCurrentUser();
        // A null user means signed out, whether through onSignOutClick or any other route, so the
        // profile screen closes.
        if (user != null) updateUI(user);
        else finish();
    }
    //endregion
}
