/*
 * Shows a modal dialog that loads the signed-in user's subscription, asks them to confirm
 * cancelling it, and then shows the date the current period ends. show() starts the load. The load
 * result either dismisses the dialog (not signed in, no subscription, or already set to cancel at
 * period end), shows an error with a retry button, or shows the description. Confirm sends the
 * cancel request, refreshes cached data and finishes a Lottie animation, then switches to the
 * confirmation layout, whose got-it button notifies the listener. The _loading flag blocks close,
 * confirm and got-it taps while the request runs, and dismiss clears the loaded data.
 */
package com.belrovan.cube.ui.dialog.auth;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;
import com.belrovan.cube.paletteApi.model.PalettePlan;
import com.belrovan.cube.paletteApi.model.PaletteSubscription;
import com.belrovan.cube.ui.view.UnderlineButton;
import com.belrovan.cube.util.TextUtils;

import java.util.List;

public class CancelSubscriptionDialog extends Dialog {

    //region Declarations: Static variables
    private boolean _loading = false;
    // Animation Constants
    private static int ANI_LOOP_START = 0;
    /**
     * Together with ANI_LOOP_START, this frame bounds both the intro segment and the infinite loop
     * played in playStartAnimation.
     */
    private static int ANI_LOOP_END = 19;
    private static final int POST_SUCCESS_DURATION = 800;
    //endregion

    //region Declarations: Private Variables
    private ImageView _btnClose;
    /**
     * The change-info layout is shown before cancelling, and the confirm-changes layout after it.
     * showConfirmUi swaps the two.
     */
    private View _lytChangeSubInfo;
    private View _lytConfirmSubChange;
    private TextView _lblHeader;
    // Load error variables
    private View _lytContainer;
    /**
     * The form container, the load-error layout and _loadingUi are toggled so that only one of
     * them is visible at a time.
     */
    private View _lytLoadError;
    private LottieAnimationView _loadingUi;
    private TextView _lblLoadError;
    private UnderlineButton _btnRetry;
    private TextView _lblPlanChangeDesc;
    private TextView _lblChangedDesc;
    private TextView _lblErrorMessage;
    private Button _btnConfirm;
    private Button _btnGotIt;
    /**
     * Takes the confirm button's place while the cancel request is running.
     */
    private LottieAnimationView _loadingConfirmButton;
    // section for checking out
    private List<PalettePlan> _plans;
    /**
     * Set from the first subscription returned by the load. cancelSubscription reads its id, and
     * dismiss clears it.
     */
    private PaletteSubscription _currentSubscription;
    /**
     * Notified only from the got-it button, so closing the dialog any other way does not notify
     * it.
     */
    private OnTaskCompleteListener _listener;

    //endregion


    public CancelSubscriptionDialog(Context context) {
        // All views are looked up after setContentView, because findViewById searches the content
        // that call installs.
        super(context,R.style.AppTheme_Dialog);
        setContentView(R.layout.dialog_cancel_subscription);

        if(getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            getWindow().setDimAmount(0.5f);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // region Private Variables Initialization
        _btnClose = findViewById(R.id.btnClose);
        _btnClose.setOnClickListener(closeButtonClickListener);

        _lytChangeSubInfo = findViewById(R.id.lytChangeSubInfo);
        _lytConfirmSubChange = findViewById(R.id.lytConfirmSubChanges);
        _lblHeader = findViewById(R.id.lblHeader);

        _lytContainer = findViewById(R.id.lyt_form);
        _lytLoadError = findViewById(R.id.lytLoadError);
        _lblLoadError = findViewById(R.id.lblLoadErrorMessage);
        _btnRetry = findViewById(R.id.btnRetry);
        _loadingUi = findViewById(R.id.progress);
        _lblPlanChangeDesc = findViewById(R.id.lblPlanChangeDesc);
        _lblChangedDesc = findViewById(R.id.lblChangedDesc);
        _lblErrorMessage = findViewById(R.id.lbl_error_message);
        _btnConfirm = findViewById(R.id.btnConfirm);
        _btnGotIt = findViewById(R.id.btnGotIt);
        // endregion

        // region Inits
        _btnConfirm.setOnClickListener(confirmClickListener);
        _btnGotIt.setOnClickListener(gotItButtonClickListener);
        _loadingConfirmButton = findViewById(R.id.aniLoading);
        _btnRetry.setOnClickListener(retryLoadButtonClick);
        // endregion
    }

    @Override
    public void show() {
        super.show();
        // Data is fetched on every show(), so reopening the dialog always reloads the current
        // subscription.
        loadSubscriptionData();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Loaded data is cleared after the dialog closes, so the next show() starts from a fresh
        // load.
        _plans = null;
        _currentSubscription = null;
    }

    //region Methods: Private
    /*
     * Sets the dialog header text.
     */
    private void setDialogHeader(final int headerText) {
        _lblHeader.setText(headerText);
    }

    /**
     * A signed-out user is dismissed without any request being made. Otherwise the dialog resets
     * to the pre-cancel layout, shows the spinner and asks for the subscriptions.
     */
    private void loadSubscriptionData() {
        if(!PaletteApi.get(getContext()).isSignedIn()) {
            dismiss();
            return;
        }

        // This also resets the layout when retrying after a failed load.
        showConfirmUi(false);
        setUiLoading(true);

        // Gets the user's current plan, expiry date
        PaletteApi.get(getContext()).getSubscriptions(new PaletteApi.OnCompleteListener<List<PaletteSubscription>>() {

            @Override
            public void onSuccess(List<PaletteSubscription> result) {
                // Only the first subscription is used. For example, if two are returned, only
                // result.get(0) is shown and cancelled.
                if(result.size() > 0) {
                    final PaletteSubscription subscription = result.get(0);
                    _currentSubscription = subscription;

                    if(subscription.cancelAtPeriodEnd) { //Synced data and turns out user subscription has already been cancelled
                        dismiss();
                    }
                    else {
                        updateDescText(subscription); // Update the text of the description
                        setUiLoading(false); // Show the main content UI
                    }
                }
                else {
                    dismiss(); // User does not have a subscription
                }

            }

            @Override
            public void onFailure(PaletteApiError error) {
                // Network failures get their own message, and every other error code gets the
                // generic one.
                if(error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                    showLoadError(R.string.network_error_message);
                }
                else {
                    showLoadError(R.string.something_went_wrong);
                }
            }

        });
    }

    private void updateDescText(PaletteSubscription subscription) {
        // The subscription's period-end date is formatted into the description string and then
        // passed through TextUtils.highlight.
        _lblPlanChangeDesc.setText(TextUtils.highlight(getContext().getString(R.string.subscription_cancel_dialog_desc,
                                                                                             TextUtils.getFormattedDate(subscription.currentPeriodEnd)), true));
    }

    private void setConfirmButtonEnable(boolean enable) {
        _btnConfirm.setEnabled(enable);
    }

    /**
     * true switches to the post-cancel view: the confirmation header, the got-it button and the
     * confirm-changes layout are shown, while close, confirm and the info layout are hidden. false
     * restores the initial view. Close uses INVISIBLE, so it keeps its space in the layout.
     */
    private void showConfirmUi(final boolean enable) {
        setDialogHeader(enable ? R.string.confirmation: R.string.cancel_subscription);
        _btnClose.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        _lytChangeSubInfo.setVisibility(enable ? View.GONE : View.VISIBLE);
        _lytConfirmSubChange.setVisibility(enable ? View.VISIBLE : View.GONE);
        _btnConfirm.setVisibility(enable ? View.GONE : View.VISIBLE);
        _btnGotIt.setVisibility(!enable ? View.GONE : View.VISIBLE);
    }

        /**
         * Used when the cancel request fails. It clears _loading so taps work again, shows the
         * error text and puts the confirm button back in place of the animation.
         */
        final void showMessage(final int msg) {
        _loading = false;
        _lblErrorMessage.setText(msg);
        _lblErrorMessage.setVisibility(View.VISIBLE);
        // change visibility
        _loadingConfirmButton.setVisibility((View.INVISIBLE));
        _btnConfirm.setVisibility((View.VISIBLE));
    }

    /**
     * String overload of the resource-based showMessage, with the same effects.
     */
    final void showMessage(final String msg) {
        _loading = false;
        _lblErrorMessage.setText(msg);
        _lblErrorMessage.setVisibility(View.VISIBLE);
        // change visibility
        _loadingConfirmButton.setVisibility((View.INVISIBLE));
        _btnConfirm.setVisibility((View.VISIBLE));
    }

    /**
     * The load-error layout is hidden in both cases, and the animation is only started when
     * loading begins.
     */
    final void setUiLoading(final boolean loading) {
        if(loading) // Start the loading animation
            _loadingUi.playAnimation();


        _loadingUi.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        _lytContainer.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        _lytLoadError.setVisibility(View.INVISIBLE);
    }

    /**
     * Shown when the subscription load fails. It hides both the form and the spinner so that only
     * the error and retry remain.
     */
    final void showLoadError(final String msg) {
        _lytContainer.setVisibility(View.INVISIBLE);
        _loadingUi.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);
        _lblLoadError.setText(msg);
    }

    final void showLoadError(int msg) {
        _lytContainer.setVisibility(View.INVISIBLE);
        _loadingUi.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);
        _lblLoadError.setText(msg);
    }

    private void showButtonLoading() {
        // Set before the request starts, so the click listeners ignore taps until showMessage or
        // stopButtonLoading clears it.
        _loading = true;
        _btnConfirm.setVisibility(View.INVISIBLE);
        playStartAnimation(_loadingConfirmButton);
    }

    private void stopButtonLoading() {
        _loading = false;
        _loadingConfirmButton.setVisibility((View.INVISIBLE));
        _btnConfirm.setVisibility(View.VISIBLE);
    }

    /**
     * Relies on _currentSubscription having been set by a successful load, because its id
     * identifies the subscription to cancel.
     */
    private void cancelSubscription() {
        showButtonLoading();


        PaletteApi.get(getContext()).cancelSubscription(_currentSubscription.id, new PaletteApi.OnCompleteListener<PaletteSubscription>() {
            @Override
            public void onSuccess(final PaletteSubscription result) { // Successfully cancelled, play success
                // The cached data is refreshed after a successful cancel, and both outcomes show
                // the date from the cancel response.
                PaletteApi.get(getContext()).updateCachedData(new PaletteApi.OnCompleteListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        updateCanceledSubText(result);

                        // false keeps the dialog open on the confirmation layout until the user
                        // taps got it.
                        playEndAnimation(_loadingConfirmButton,false); // Then, play the end animation
                    }

                    @Override
                    public void onFailure(PaletteApiError error) { // Failed to update cache, even if it fails the response should still reflect the correct data...
                        updateCanceledSubText(result);

                        playEndAnimation(_loadingConfirmButton,false); // Then, play the end animation
                    }
                });
            }

            @Override
            public void onFailure(PaletteApiError error) {
                // On failure the dialog stays on the pre-cancel layout, and showMessage re-enables
                // the confirm button.
                if(error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                    showMessage(R.string.network_error_message);
                }
                else {
                    Log.i("Cube-" + ChangeSubscriptionDialog.class.getSimpleName(), "Error cancelling sub: " + error.code);
                    showMessage(R.string.something_went_wrong);
                }
            }
        });
    }

    /**
     * The date shown comes from the cancel response, which still arrives after a dismiss has
     * cleared _currentSubscription.
     */
    private void updateCanceledSubText(PaletteSubscription subscription) {
        _lblChangedDesc.setText(TextUtils.highlight(getContext().getString(R.string.subscription_cancel_dialog_desc_confirm,
                                                                                           TextUtils.getFormattedDate(subscription.currentPeriodEnd)), true));
    }
    //endregion

    //region Methods: Public
    public final void setOnTaskCompleteListener(final OnTaskCompleteListener listener) {
        _listener = listener;
    }

    //endregion

    //region Methods: Implementation
    private View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing is ignored while a cancel request is running.
            if(_loading) return;

            dismiss();
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(_loading) return;

            cancelSubscription();
        }
    };

    private View.OnClickListener retryLoadButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retry repeats the full load, including the sign-in check.
            loadSubscriptionData();
        }
    };

    private View.OnClickListener gotItButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(_loading) return;

            // The listener is called before dismiss and only here, so it fires only after a
            // completed cancel.
            if(_listener != null) _listener.onSuccess();
            dismiss();
        }
    };
    //endregion

    //region Animation Methods

    /**
     * Plays a frame-by-frame animation from the start to end frames. After the animation ends, it
     * plays an infinite loop of frames.
     */
    private void playStartAnimation(final LottieAnimationView loadingAni) {
        // The animation is shown from frame zero and played up to ANI_LOOP_END. When that pass
        // ends, the end handler switches it to an endless loop over the same range.
        loadingAni.setVisibility(View.VISIBLE);
        loadingAni.setProgress(0.0f); // Just to make sure the frame starts at zero
        loadingAni.setMaxFrame(ANI_LOOP_END); // Play it from zero up to the loop end frame
        loadingAni.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Listeners are removed first so this end handler runs only once, before the loop
                // starts.
                loadingAni.removeAllAnimatorListeners();
                loadingAni.setRepeatCount(LottieDrawable.INFINITE);
                loadingAni.setMinAndMaxFrame(ANI_LOOP_START, ANI_LOOP_END); // Loop between the loop start and end frames
                loadingAni.playAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        loadingAni.playAnimation();
    }


    /**
     * Plays the loading animation once from its current position to the end, then shows the
     * confirmation UI and, if requested, dismisses the dialog.
     */
    private void playEndAnimation(final LottieAnimationView loadingAni, final boolean dismissAfter) {
        // Finishes the loading animation from wherever it currently is. For example, at progress
        // 0.3 it plays from 0.3 to 1.0 once, then runs the completion steps.
        loadingAni.setVisibility(View.VISIBLE);
        // Removing listeners stops playStartAnimation's end handler from starting the endless loop
        // again.
        loadingAni.removeAllAnimatorListeners(); // First remove all existing listeners
        loadingAni.pauseAnimation(); // Then, stop it to avoid listeners from being called
        loadingAni.setRepeatCount(0); // Play it only once
        loadingAni.setMinAndMaxProgress(loadingAni.getProgress(),1); // Play it from its current position to the end frames

        // Attach a listener to it
        loadingAni.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                loadingAni.removeAllAnimatorListeners();

                // stopButtonLoading makes the confirm button visible, and showConfirmUi(true) then
                // hides it again. That order leaves the confirm button hidden on the confirmation
                // layout.
                stopButtonLoading();

                showConfirmUi(true); // Display the completion

                // The only caller in this class passes false, so the dialog stays open until got
                // it is tapped.
                if(dismissAfter)
                    dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        loadingAni.playAnimation();
    }
    //endregion

    //region Interfaces
    public interface OnTaskCompleteListener {
        /**
         * Called once the user acknowledges a completed cancellation.
         */
        void onSuccess();
    }
    //endregion
}
