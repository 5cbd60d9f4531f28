/*
 * Shows the signed-in account's email and subscription type, switching between a progress view, an
 * error view with retry and the content container. loadData refreshes PaletteApi's cached data.
 * When the account has the Pantone permission it also fetches subscriptions to decide whether the
 * manage-payment button shows. In either case it then fills in the email and status and reveals
 * the content. Sign-out and loss of sign-in close the screen, while resume and subscription
 * changes only refresh the status tag; the remaining click handlers open other account screens or
 * dialogs.
 */
package com.belrovan.cube.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;
import com.belrovan.cube.paletteApi.model.PaletteSubscription;
import com.belrovan.cube.ui.activity.DrawerActivity;
import com.belrovan.cube.ui.dialog.auth.ChangePasswordDialog;
import com.belrovan.cube.ui.dialog.auth.ManagePaymentDialog;
import com.belrovan.cube.ui.view.TagView;
import com.belrovan.cube.ui.view.UnderlineButton;

import java.util.List;

public class AccountActivity extends DrawerActivity {

    private View _lytContainer;
    private ProgressBar _viewProgress;
    private View _lytLoadError;
    private TextView _lblLoadErrorMessage;
    private UnderlineButton _btnLoadRetry;
    private TextView _lblEmail;
    private TagView _lblSubStatus;
    private LottieAnimationView _aniSignOutBtnLoading;
    private Button _btnSignOut;
    private View _btnManagePayment;
    /**
     * True when the first subscription's payment source is the literal "apple_iap"; in that case
     * the manage-payment button is hidden.
     */
    private boolean _isAppleSub;
    private boolean _hasSubscription;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_account);

        initViews();
        loadData();

        setTitle(R.string.account);
    }

    /**
     * A field initializer, so the listener exists from construction and is non-null when initViews
     * attaches it during onCreate.
     */
    private View.OnClickListener onRetryButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadData();
        }
    };

    private void initViews(){
        _lytContainer = findViewById(R.id.lytContainer);
        _viewProgress = findViewById(R.id.progress);
        _lytLoadError = findViewById(R.id.lytLoadError);
        _lblLoadErrorMessage = findViewById(R.id.lblLoadErrorMessage);
        _btnLoadRetry = findViewById(R.id.btnRetry);
        _lblEmail = findViewById(R.id.lblEmail);
        _lblSubStatus = findViewById(R.id.txtSubscriptionStatus);
        _aniSignOutBtnLoading = findViewById(R.id.aniSignOutLoading);
        _btnSignOut = findViewById(R.id.btnSignOut);
        _btnManagePayment = findViewById(R.id.btnManagePayment);

        _btnLoadRetry.setOnClickListener(onRetryButtonClick);
    }

    /**
     * Without a sign-in the screen closes without loading. Otherwise showLoading first hides any
     * previous error, which stopLoading relies on because it never hides the error layout itself.
     */
    private void loadData(){
        if (!PaletteApi.get(this).isSignedIn()) {
            stopLoading();
            finish();
            return;
        }

        showLoading();
        // Reset so a retry does not carry the previous result while the new one loads.
        _isAppleSub = false;

        PaletteApi.get(this).updateCachedData(new PaletteApi.OnCompleteListener<Void>() {
            @Override
            public void onSuccess(Void arg) {
                // The permission is read from the data just refreshed. Only with it is the
                // subscriptions call made, a second request that can fail on its own.
                if (PaletteApi.get(AccountActivity.this).hasPantonePermission()){
                    PaletteApi.get(AccountActivity.this).getSubscriptions(new PaletteApi.OnCompleteListener<List<PaletteSubscription>>() {
                        @Override
                        public void onSuccess(List<PaletteSubscription> arg) {
                            // Only the first subscription in the list is read.
                            _isAppleSub = arg.get(0).paymentSource.equals("apple_iap");
                            _btnManagePayment.setVisibility(_isAppleSub?View.GONE:View.VISIBLE);
                            setEmailAddress(PaletteApi.get(AccountActivity.this).lastUsedEmail());
                            setSubStatusColor(PaletteApi.get(AccountActivity.this).hasPantonePermission());
                            stopLoading();
                        }

                        @Override
                        public void onFailure(PaletteApiError error) {
                            // Network errors get their own message and any other code falls back
                            // to a generic one; either way the retry button is the route back into
                            // loadData.
                            if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                                showLoadError(R.string.network_error_message);
                            } else {
                                showLoadError(R.string.something_went_wrong);
                            }
                        }
                    });
                }else {
                    // Without the permission no subscription is fetched and the payment button is
                    // shown.
                    _btnManagePayment.setVisibility(View.VISIBLE);
                    setEmailAddress(PaletteApi.get(AccountActivity.this).lastUsedEmail());
                    setSubStatusColor(PaletteApi.get(AccountActivity.this).hasPantonePermission());
                    stopLoading();
                }
            }

            @Override
            public void onFailure(PaletteApiError error) {
                if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                    showLoadError(R.string.network_error_message);
                } else {
                    showLoadError(R.string.something_went_wrong);
                }
            }
        });

    }

    /**
     * One flag picks both the label and the fill: Pantone text on green when true, Palette text on
     * black when false.
     */
    private void setSubStatusColor(boolean pantone){
        _lblSubStatus.setText(getResources().
                getString(pantone ? R.string.subscription_type_pantone : R.string.subscription_type_palette));
        _lblSubStatus.setFill( getResources().getColor(pantone ? R.color.palette_pro_green : R.color.palette_pro_black));
    }

    private void setEmailAddress(String email){
        _lblEmail.setText(email);
    }

    /**
     * The screen closes whether sign-out succeeds or fails; the button is restored after finish
     * has been requested.
     */
    private void performSignOut()
    {
        showButtonLoading();
        PaletteApi.get(this).signOut(new PaletteApi.OnCompleteListener<Void>() {
            @Override
            public void onSuccess(Void arg) {
                finish();
                stopButtonLoading();
            }

            @Override
            public void onFailure(PaletteApiError error) {
                finish();
                stopButtonLoading();
            }
        });
    }

    private void showLoading()
    {
        _lytContainer.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.INVISIBLE);
        _viewProgress.setVisibility(View.VISIBLE);
    }

    private void stopLoading()
    {
        _lytContainer.setVisibility(View.VISIBLE);
        _viewProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * The String and int overloads differ only in how setText receives the message; loadData uses
     * the resource-id form.
     */
    private void showLoadError(String text)
    {
        _lytContainer.setVisibility(View.INVISIBLE);
        _viewProgress.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);
        _lblLoadErrorMessage.setText(text);
    }

    private void showLoadError(int titleId)
    {
        _lytContainer.setVisibility(View.INVISIBLE);
        _viewProgress.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);
        _lblLoadErrorMessage.setText(titleId);
    }

    /**
     * The sign-out button is hidden while the animation plays, so it cannot be tapped a second
     * time during sign-out.
     */
    private void showButtonLoading() {
        _aniSignOutBtnLoading.playAnimation();
        _aniSignOutBtnLoading.setVisibility(View.VISIBLE);
        _btnSignOut.setVisibility(View.INVISIBLE);
    }

    private void stopButtonLoading() {
        _aniSignOutBtnLoading.setVisibility(View.INVISIBLE);
        _btnSignOut.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the status from the cached permission whenever the screen returns, such as after
     * the subscription screens opened below.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setSubStatusColor(PaletteApi.get(this).hasPantonePermission());
    }

    /**
     * Leaves the screen as soon as the user is no longer signed in.
     */
    @Override
    public void onAuthStateChange() {
        super.onAuthStateChange();
        if (!PaletteApi.get(this).isSignedIn()) {
            finish();
        }
    }

    @Override
    protected void onSubscriptionStateChange() {
        super.onSubscriptionStateChange();
        setSubStatusColor(PaletteApi.get(this).hasPantonePermission());
    }

    /**
     * The on...Click methods have the public, single-View-argument shape that layout onClick
     * attributes need; nothing in this class's code calls them.
     */
    public final void onSignOutClick(View view){
        performSignOut();
    }

    public final void onManageAccountDetailsClick(View view){
        Intent intent = new Intent(this, ManageAccountDetailsActivity.class);
        startActivity(intent);
    }

    /**
     * The choice rests on the cached Pantone permission: with it, the existing subscription is
     * managed; without it, one is chosen.
     */
    public final void onManageSubscriptionClick(View view){
        if (PaletteApi.get(this).hasPantonePermission()){
            Intent intent = new Intent(this, ManageSubscriptionActivity.class);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, ChooseSubscriptionActivity.class);
            startActivity(intent);
        }

    }

    public final void onManagePaymentClick(View view){
        ManagePaymentDialog dialog = new ManagePaymentDialog(this);
        dialog.show();
    }

    public final void onChangePasswordClick(View view){
        ChangePasswordDialog dialog = new ChangePasswordDialog(this);
        dialog.show();
    }
}
