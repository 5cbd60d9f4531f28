/*
 * Shows the user's saved card and deletes it on confirmation. Each show() runs loadPaymentDetails:
 * it checks sign-in, fetches the card and then the subscriptions, and picks the description text
 * from the first subscription's renewal flag. While loading, a full-form animation is shown; if
 * loading fails, an error panel with a retry button replaces the form. Confirm calls
 * deletePaymentMethod while a smaller animation stands in for the button. On success that
 * animation plays out and the dialog switches to a confirmation view, whose "got it" button
 * notifies the listener and closes. A delete failure shows an inline message and brings the
 * confirm button back.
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
import com.belrovan.cube.paletteApi.model.PaletteSubscription;
import com.belrovan.cube.paletteApi.model.StripeCreditCardSummary;
import com.belrovan.cube.ui.view.CardDisplayItem;
import com.belrovan.cube.ui.view.UnderlineButton;
import com.belrovan.cube.util.TextUtils;

import java.util.List;

public class DeletePaymentMethodDialog extends Dialog {
    /**
     * Frame range the button animation loops over while the delete request is pending.
     */
    private static int ANI_LOOP_START = 0;
    private static int ANI_LOOP_END = 19;
    private static final int POST_SUCCESS_DURATION = 800;

    /**
     * Static, so all instances share it. It tracks only the delete request: showButtonLoading sets
     * it, and stopButtonLoading and showMessage clear it. The initial load never sets it.
     */
    private static boolean _loading;

    private ImageView _btnClose;
    /**
     * Pre-delete content; it is toggled against _lytConfirmSubChange by showConfirmUi.
     */
    private View _lytChangeSubInfo;
    private View _lytConfirmSubChange;

    private TextView _lblHeader, _lblLoadError, _lblPlanChangeDesc;
    private TextView _lblErrorMessage;

    /**
     * Two separate animations: this one stands in for the confirm button during deletion, and
     * _loadingUi covers the whole form during loading.
     */
    private LottieAnimationView _loadingButton;
    private LottieAnimationView _loadingUi;
    private Button _btnConfirm;
    private View _lytContainer;
    private View _btnGotIt;
    private View _lytLoadError;
    private UnderlineButton _btnRetry;
    private TextView _lblChangedDesc;
    private CardDisplayItem _cardDisplayItem;

    private OnTaskCompleteListener _listener;

    /**
     * Same window setup as the other payment dialogs, skipped when getWindow() is null. It then
     * wires the close, confirm, got-it and retry buttons.
     */
    public DeletePaymentMethodDialog(Context context) {
        super(context, R.style.AppTheme_Dialog);

        setContentView(R.layout.dialog_delete_payment);
        if (this.getWindow() != null) {
            this.getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            this.getWindow().setDimAmount(0.5f);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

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
        _cardDisplayItem = findViewById(R.id.cardDisplayItem);
        _lblErrorMessage = findViewById(R.id.lbl_error_message);
        _btnConfirm = findViewById(R.id.btnConfirm);
        _btnGotIt = findViewById(R.id.btnGotIt);
        _btnConfirm.setOnClickListener(confirmClickListener);
        _btnGotIt.setOnClickListener(gotItButtonClickListener);
        _loadingButton = findViewById(R.id.aniLoading);
        _btnRetry.setOnClickListener(retryLoadButtonClick);
    }

    @Override
    public void show() {
        // The dialog is shown first and then reloaded, so every open refreshes the card and text
        // and resets the layout.
        super.show();
        loadPaymentDetails();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_loading) return;
            DeletePaymentMethodDialog.this.dismiss();
        }
    };

    private void setDialogHeader(int resId) {
        _lblHeader.setText(resId);
    }

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_loading) return;
            startTask();
        }
    };

    /**
     * Reruns the full load, which also resets the layout to the pre-delete form.
     */
    private View.OnClickListener retryLoadButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadPaymentDetails();
        }
    };

    /**
     * Success is reported here, after the user acknowledges the confirmation, not when the delete
     * request returns.
     */
    private View.OnClickListener gotItButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_loading) return;
            if (_listener != null) _listener.onSuccess();
            DeletePaymentMethodDialog.this.dismiss();
        }
    };

    /**
     * A signed-out user gets the dialog dismissed without any request being made.
     */
    private void loadPaymentDetails() {
        if (!PaletteApi.get(getContext()).isSignedIn()) {
            dismiss();
            return;
        }

        // Resets to the pre-delete layout so that a retry or reopen starts from the form, not the
        // confirmation screen, and without an earlier error.
        showConfirmUi(false);
        _lblErrorMessage.setVisibility(View.INVISIBLE);
        setUiLoading(true);
        PaletteApi.get(getContext()).getPaymentMethod(new PaletteApi.OnCompleteListener<StripeCreditCardSummary>() {
            @Override
            public void onSuccess(StripeCreditCardSummary cardSummary) {
                // A null summary means there is no card to delete, so the dialog closes instead of
                // showing an empty form.
                if (cardSummary == null) {
                    DeletePaymentMethodDialog.this.dismiss();
                    return;
                }

                PaletteApi.get(getContext()).getSubscriptions(new PaletteApi.OnCompleteListener<List<PaletteSubscription>>() {
                    @Override
                    public void onSuccess(List<PaletteSubscription> subscriptions) {
                        // Only the first subscription counts. An empty list gives false, and
                        // cancelAtPeriodEnd=true also gives false. For example, a list with one
                        // subscription whose cancelAtPeriodEnd is false gives true, which selects
                        // the hasSub text.
                        boolean isSubscribed = subscriptions.size() == 0 ? false : !subscriptions.get(0).cancelAtPeriodEnd;
                        updateDescText(cardSummary, isSubscribed);
                        // The form becomes visible only after its text and card have been filled
                        // in.
                        setUiLoading(false);
                    }

                    @Override
                    public void onFailure(PaletteApiError e) {
                        // Network errors get their own message; every other code falls back to the
                        // generic one. The error panel offers the retry button.
                        if (e.code.equals(PaletteApiError.Code.NETWORK_ERROR)) showLoadError(R.string.network_error_message);
                        else showLoadError(R.string.something_went_wrong);
                    }
                });
            }

            @Override
            public void onFailure(PaletteApiError e) {
                if (e.code.equals(PaletteApiError.Code.NETWORK_ERROR)) showLoadError(R.string.network_error_message);
                else showLoadError(R.string.something_went_wrong);
            }
        });
    }

    /**
     * Chooses the hasSub or noSub string, passes it through TextUtils.highlight, and shows the
     * card in the display item.
     */
    private void updateDescText(StripeCreditCardSummary cardSummary, boolean isSubscribed) {
        _lblPlanChangeDesc.setText(TextUtils.highlight(
                getContext().getString(isSubscribed ? R.string.delete_payment_dialog_desc_hasSub : R.string.delete_payment_dialog_desc_noSub),
                true)
        );
        _cardDisplayItem.setCard(cardSummary);
    }

    private void setConfirmButtonEnable(boolean enable) {
        _btnConfirm.setEnabled(enable);
    }

    /**
     * true switches to the confirmation view: confirmation header, close button hidden, "got it"
     * shown in place of confirm. false restores the pre-delete form.
     */
    private void showConfirmUi(boolean isVisible) {
        setDialogHeader(isVisible ? R.string.confirmation : R.string.delete_payment_dialog_header);
        _btnClose.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        _lytChangeSubInfo.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        _lytConfirmSubChange.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        _btnConfirm.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        _btnGotIt.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Failure path of the delete request: clears the flag, hides the button animation and restores
     * the confirm button so the user can try again.
     */
    final void showMessage(int resId) {
        _loading = false;
        _lblErrorMessage.setText(resId);
        _lblErrorMessage.setVisibility(View.VISIBLE);
        _loadingButton.setVisibility(View.INVISIBLE);
        _btnConfirm.setVisibility(View.VISIBLE);
    }

    final void showMessage(String text) {
        _loading = false;
        _lblErrorMessage.setText(text);
        _lblErrorMessage.setVisibility(View.VISIBLE);
        _loadingButton.setVisibility(View.INVISIBLE);
        _btnConfirm.setVisibility(View.VISIBLE);
    }

    /**
     * Always hides the load error panel. The animation is only started when loading begins; when
     * loading ends it is just hidden.
     */
    final void setUiLoading(boolean loading) {
        if (loading) _loadingUi.playAnimation();
        _loadingUi.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        _lytContainer.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        _lytLoadError.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides both the form and the loading animation so that only the error panel remains.
     */
    final void showLoadError(String text) {
        _lytContainer.setVisibility(View.INVISIBLE);
        _loadingUi.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);
        _lblLoadError.setText(text);
    }

    final void showLoadError(int resId) {
        _lytContainer.setVisibility(View.INVISIBLE);
        _loadingUi.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);
        _lblLoadError.setText(resId);
    }

    /**
     * Hiding the confirm button while the flag is set stops a second delete from starting.
     */
    private void showButtonLoading() {
        _loading = true;
        _btnConfirm.setVisibility(View.INVISIBLE);
        playStartAnimation(_loadingButton);
    }

    private void stopButtonLoading() {
        _loading = false;
        _loadingButton.setVisibility(View.INVISIBLE);
        _btnConfirm.setVisibility(View.VISIBLE);
    }

    /**
     * On success, the confirmation text is set before the end animation starts, so the
     * confirmation view is already filled when showConfirmUi(true) runs.
     */
    private void startTask() {
        showButtonLoading();
        PaletteApi.get(getContext()).deletePaymentMethod(new PaletteApi.OnCompleteListener<StripeCreditCardSummary>() {
            @Override
            public void onSuccess(StripeCreditCardSummary summary) {
                updateDeletePaymentMethodText();
                playEndAnimation(_loadingButton, false);
            }

            @Override
            public void onFailure(PaletteApiError e) {
                if (e.code.equals(PaletteApiError.Code.NETWORK_ERROR)) showMessage(R.string.network_error_message);
                else {
                    // Only non-network failures are logged, with their error code.
                    Log.i("Cube-" + DeletePaymentMethodDialog.class.getSimpleName(), "Error deleting card: " + e.code);
                    showMessage(R.string.something_went_wrong);
                }
            }
        });
    }

    private void updateDeletePaymentMethodText() {
        _lblChangedDesc.setText(TextUtils.highlight(
                getContext().getString(R.string.delete_payment_dialog_desc_confirm),
                true)
        );
    }

    /**
     * Resets progress to 0 so a second delete attempt starts from the first frame. It then plays
     * once to frame 19 and, after that first pass, loops frames 0–19 forever.
     */
    private void playStartAnimation(LottieAnimationView loadingAni) {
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
                loadingAni.setRepeatCount(LottieDrawable.INFINITE);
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
     * Pauses the loop and plays from the current progress to 1.0, as in the other payment dialog.
     * startTask passes dismissOnSuccess=false, so the dialog stays open on the confirmation view.
     */
    private void playEndAnimation(LottieAnimationView loadingAni, boolean dismissOnSuccess) {
        loadingAni.setVisibility(View.VISIBLE);
        loadingAni.removeAllAnimatorListeners();
        loadingAni.pauseAnimation();
        loadingAni.setRepeatCount(0); // This is required to make play animation runs to its end
        loadingAni.setMinAndMaxProgress(loadingAni.getProgress(), 1.0f);
        loadingAni.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                loadingAni.removeAllAnimatorListeners();
                // Clears the loading state before switching views, so the "got it" and close
                // handlers are not blocked by the flag.
                stopButtonLoading();
                showConfirmUi(true);
                if (dismissOnSuccess) DeletePaymentMethodDialog.this.dismiss();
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
     * The listener is optional; without it, "got it" simply dismisses.
     */
    public final void setOnTaskCompleteListener(OnTaskCompleteListener listener) {
        _listener = listener;
    }

    /**
     * Only success is reported. Load and delete errors are shown inside the dialog and never reach
     * the listener.
     */
    public interface OnTaskCompleteListener {
        void onSuccess();
    }
}
