/*
 * Shows a dialog that offers to undo a pending subscription cancellation. Each show first checks
 * that the user is signed in, then fetches the subscriptions and describes the first one, or shows
 * a retry panel if the fetch fails. Confirm sends the stored subscription id to
 * uncancelSubscription, then refreshes cached data. On either outcome it fills in the confirmation
 * text and runs the button animation to its end before switching to the confirmation view.
 * _loading is set while the request runs; Got it notifies the listener and dismisses, and
 * dismissing clears the loaded subscription.
 */
package com.belrovan.cube.ui.dialog.auth;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;
import com.belrovan.cube.paletteApi.model.PalettePlan;
import com.belrovan.cube.paletteApi.model.PaletteSubscription;
import com.belrovan.cube.ui.view.UnderlineButton;
import com.belrovan.cube.util.TextUtils;

import java.util.List;

public class ResubscribeDialog extends Dialog {

    private List<PalettePlan> _plans;
    /**
     * While this flag is true, the close, confirm and Got it clicks are ignored.
     */
    private boolean _loading;

    private View _lytContainer;
    private TextView _lblHeader;
    private View _lytLoadError;
    private TextView _lblLoadError;
    private UnderlineButton _btnRetry;
    private LottieAnimationView _loadingUi;
    private Button _btnConfirm;
    private Button _btnGotIt;
    private ImageView _btnClose;
    private View _lytReSubInfo;
    private TextView _lblReSubDesc;
    private View _lytReSubConfirm;
    private TextView _lblReSubConfirmDesc;
    private TextView _lblErrorMessage;
    private LottieAnimationView _loadingConfirmButton;

    private OnTaskCompleteListener _listener;
    /**
     * Holds the first entry of a successful fetch; startTask reads its id, so confirm only works
     * after a load has succeeded and before a dismiss clears it.
     */
    private PaletteSubscription _currentSubscription;

    /**
     * Frames 0 through 19 of the confirm-button animation form the loop that repeats while the
     * resubscribe request is pending.
     */
    private static int ANI_LOOP_START = 0;
    private static int ANI_LOOP_END = 19;
    private static final int POST_SUCCESS_DURATION = 800;

    private View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (_loading) return;
            ResubscribeDialog.this.dismiss();
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_loading) return;
            startTask();
        }
    };

    private View.OnClickListener retryLoadButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Retry is not gated by _loading and reruns the whole load, including the sign-in
            // check and the reset to the info view.
            loadSubscriptionData();
        }
    };

    private View.OnClickListener gotItButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (_loading) return;
            // The listener hears of success only through this tap, which is possible only on the
            // confirmation view; a null listener is allowed.
            if (_listener != null) _listener.onSuccess();
            ResubscribeDialog.this.dismiss();
        }
    };

    /**
     * All views are looked up once here, so every later method assumes the layout contains these
     * ids; nothing is fetched until show.
     */
    public ResubscribeDialog(Context context) {
        super(context, R.style.AppTheme_Dialog);
        setContentView(R.layout.dialog_resub);
        // getWindow can return null, in which case the slide-up animation and dimming are skipped
        // but the dialog still works.
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            getWindow().setDimAmount(0.5f);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        _btnClose = findViewById(R.id.btnClose);
        _btnClose.setOnClickListener(closeButtonClickListener);
        _lytReSubInfo = findViewById(R.id.lytChangeSubInfo);
        _lytReSubConfirm = findViewById(R.id.lytConfirmSubChanges);
        _lblHeader = findViewById(R.id.lblHeader);
        _lytContainer = findViewById(R.id.lyt_form);
        _lytLoadError = findViewById(R.id.lytLoadError);
        _lblLoadError = findViewById(R.id.lblLoadErrorMessage);
        _btnRetry = findViewById(R.id.btnRetry);
        _loadingUi = findViewById(R.id.progress);
        _lblReSubDesc = findViewById(R.id.lblPlanChangeDesc);
        _lblReSubConfirmDesc = findViewById(R.id.lblChangedDesc);
        _lblErrorMessage = findViewById(R.id.lbl_error_message);
        _btnConfirm = findViewById(R.id.btnConfirm);
        _btnGotIt = findViewById(R.id.btnGotIt);
        _btnConfirm.setOnClickListener(confirmClickListener);
        _btnGotIt.setOnClickListener(gotItButtonClickListener);
        _loadingConfirmButton = findViewById(R.id.aniLoading);
        _btnRetry.setOnClickListener(retryLoadButtonClick);
    }

    @Override
    public void show() {
        super.show();
        // The load runs after every show, so reopening the dialog always fetches fresh data
        // instead of reusing an earlier result.
        loadSubscriptionData();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the subscription here means startTask cannot run again until a new show has
        // loaded one.
        _plans = null;
        _currentSubscription = null;
    }

    private void setDialogHeader(int titleRes) {
        _lblHeader.setText(titleRes);
    }

    private void loadSubscriptionData() {
        // A signed-out user never reaches the API; the dialog closes at once.
        if (!PaletteApi.get(getContext()).isSignedIn()) {
            dismiss();
            return;
        }

        // Resets to the info view before the spinner appears, so a retry or reshow after an
        // earlier success does not reopen on the confirmation view.
        showConfirmUi(false);
        setUiLoading(true);

        PaletteApi.get(getContext()).getSubscriptions(new PaletteApi.OnCompleteListener<List<PaletteSubscription>>() {
            @Override
            public void onSuccess(List<PaletteSubscription> result) {
                // An empty list closes the dialog. Otherwise only index 0 is used; with two
                // subscriptions, the second is ignored.
                if (result.size() <= 0) {
                    dismiss();
                    return;
                }
                _currentSubscription = result.get(0);
                updateDescText(_currentSubscription);
                setUiLoading(false);
            }

            @Override
            public void onFailure(PaletteApiError error) {
                // Network errors get their own message and every other code gets the generic one.
                // Both show the retry panel rather than closing.
                if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                    showLoadError(R.string.network_error_message);
                } else {
                    showLoadError(R.string.something_went_wrong);
                }
            }
        });
    }

    /**
     * Any interval other than MONTHLY is worded as a year. The interval word is lowercased before
     * it is put into the format string together with the formatted period end.
     */
    private void updateDescText(PaletteSubscription sub) {
        // Shows the period end date and the billing interval
        _lblReSubDesc.setText(TextUtils.highlight(getContext().getString(R.string.subscription_resub_dialog_desc, TextUtils.getFormattedDate(sub.currentPeriodEnd), getContext().getString(sub.plan.interval == PalettePlan.Interval.MONTHLY ? R.string.interval_month : R.string.interval_year).toLowerCase()), true));
    }

    private void setConfirmButtonEnable(boolean enabled) {
        _btnConfirm.setEnabled(enabled);
    }

    /**
     * Switches between the resubscribe info and the confirmation message shown after resubscribing.
     */
    private void showConfirmUi(boolean show) {
        // On the confirmation view the close button is INVISIBLE, which keeps its space in the
        // layout, so Got it is the only exit there.
        setDialogHeader(show ? R.string.confirmation : R.string.resub_text);
        _btnClose.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        _lytReSubInfo.setVisibility(show ? View.GONE : View.VISIBLE);
        _lytReSubConfirm.setVisibility(show ? View.VISIBLE : View.GONE);
        _btnConfirm.setVisibility(show ? View.GONE : View.VISIBLE);
        _btnGotIt.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Reports a failed resubscribe inline. Clearing _loading makes the buttons respond again, and
     * restoring the confirm button lets the user retry.
     */
    final void showMessage(int message) {
        _loading = false;
        _lblErrorMessage.setText(message);
        _lblErrorMessage.setVisibility(View.VISIBLE);
        _loadingConfirmButton.setVisibility(View.INVISIBLE);
        _btnConfirm.setVisibility(View.VISIBLE);
    }

    /**
     * Same as the resource-id overload, but takes text that is already resolved.
     */
    final void showMessage(String message) {
        _loading = false;
        _lblErrorMessage.setText(message);
        _lblErrorMessage.setVisibility(View.VISIBLE);
        _loadingConfirmButton.setVisibility(View.INVISIBLE);
        _btnConfirm.setVisibility(View.VISIBLE);
    }

    /**
     * Always hides the error panel, so starting a retry removes a previous load error.
     */
    final void setUiLoading(boolean isLoading) {
        if (isLoading) _loadingUi.playAnimation();
        _loadingUi.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        _lytContainer.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        _lytLoadError.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces both the form and the spinner with the error panel, whose retry button calls
     * loadSubscriptionData.
     */
    final void showLoadError(String message) {
        _lytContainer.setVisibility(View.INVISIBLE);
        _loadingUi.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);
        _lblLoadError.setText(message);
    }

    final void showLoadError(int messageStringId) {
        _lytContainer.setVisibility(View.INVISIBLE);
        _loadingUi.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);
        _lblLoadError.setText(messageStringId);
    }

    /**
     * _loading is set before the request starts, so taps made while it is pending are ignored.
     * INVISIBLE keeps the button's space so the animation can take its place.
     */
    private void showButtonLoading() {
        _loading = true;
        _btnConfirm.setVisibility(View.INVISIBLE);
        // Play animation
        playStartAnimation(_loadingConfirmButton);
    }

    /**
     * Runs only when the end animation finishes, so the confirm button stays hidden until the
     * animation has completed.
     */
    private void stopButtonLoading() {
        _loading = false;
        _loadingConfirmButton.setVisibility(View.INVISIBLE);
        _btnConfirm.setVisibility(View.VISIBLE);
    }

    private void startTask() {
        showButtonLoading();
        // A failing cache refresh is handled the same way as a successful one, so a refresh error
        // never blocks the confirmation view.
        PaletteApi.get(getContext()).uncancelSubscription(_currentSubscription.id, new PaletteApi.OnCompleteListener<PaletteSubscription>() {
            @Override
            public void onSuccess(final PaletteSubscription result) {
                PaletteApi.get(getContext()).updateCachedData(new PaletteApi.OnCompleteListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        updateResubscribedText(result);
                        playEndAnimation(_loadingConfirmButton, false);
                    }

                    @Override
                    public void onFailure(PaletteApiError error) {
                        // Failed to update cached data
                        updateResubscribedText(result);
                        playEndAnimation(_loadingConfirmButton, false);
                    }
                });
            }

            @Override
            public void onFailure(PaletteApiError error) {
                // Both failure branches stay on the info view with the confirm button restored, so
                // the user can tap it again.
                if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                    // Display Network error message
                    showMessage(R.string.network_error_message);
                } else {
                    // Something went wrong
                    Log.i("Cube-" + ChangeSubscriptionDialog.class.getSimpleName(), "Error cancelling sub: " + error.code);
                    showMessage(R.string.something_went_wrong);
                }
            }
        });

    }

    /**
     * The date comes from the resubscribe response, which still arrives after a dismiss has
     * cleared _currentSubscription.
     */
    private void updateResubscribedText(PaletteSubscription sub) {
        _lblReSubConfirmDesc.setText(TextUtils.highlight(getContext().getString(R.string.subscription_resub_dialog_desc_confirm, TextUtils.getFormattedDate(sub.currentPeriodEnd)), true));
    }

    /**
     * Plays once from progress 0 up to frame 19, then the listener removes itself and restarts the
     * same 0–19 window with infinite repeats. The loop keeps going until playEndAnimation replaces
     * it.
     */
    private void playStartAnimation(final LottieAnimationView loadingAni) {
        loadingAni.setVisibility(View.VISIBLE);
        loadingAni.setProgress(0);
        loadingAni.setMaxFrame(ANI_LOOP_END);
        loadingAni.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                loadingAni.removeAllAnimatorListeners();
                loadingAni.setRepeatCount(ValueAnimator.INFINITE);
                loadingAni.setMinAndMaxFrame(ANI_LOOP_START, ANI_LOOP_END);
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
     * Continues the animation from wherever the loop stands to the very end, without repeating.
     * For example, if it is paused at progress 0.3, it plays 0.3 to 1.0. When that ends, it stops
     * the button loading state, shows the confirmation view, and dismisses only if dismissAfter is
     * true.
     */
    private void playEndAnimation(final LottieAnimationView loadingAni, final boolean dismissAfter) {
        loadingAni.setVisibility(View.VISIBLE);
        // This removal has to happen first: if the start listener is still attached because the
        // first pass has not finished, its end callback would otherwise restart the infinite loop.
        loadingAni.removeAllAnimatorListeners();
        loadingAni.pauseAnimation();
        loadingAni.setRepeatCount(0);
        loadingAni.setMinAndMaxProgress(loadingAni.getProgress(), 1);
        loadingAni.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                loadingAni.removeAllAnimatorListeners();
                stopButtonLoading();
                showConfirmUi(true);
                if (dismissAfter) ResubscribeDialog.this.dismiss();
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
     * Sets the {@link com.belrovan.cube.ui.dialog.auth.ResubscribeDialog.OnTaskCompleteListener}.
     *
     * @param listener The implementation of the {@link com.belrovan.cube.ui.dialog.auth.ResubscribeDialog.OnTaskCompleteListener}.
     */
    public final void setOnTaskCompleteListener(OnTaskCompleteListener listener) {
        _listener = listener;
    }

    /**
     * Callback for when the resubscription in {@link com.belrovan.cube.ui.dialog.auth.ResubscribeDialog} has completed.
     */
    public interface OnTaskCompleteListener {
        /**
         * Called at most once per Got it tap, just before the dialog dismisses.
         */
        void onSuccess();
    }
}
