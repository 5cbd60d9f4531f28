/*
 * Shows the signed-in user's subscription: it fetches the subscription list, then the stored
 * payment method, then fills in the plan price, next billing date and status tag, and shows or
 * hides the change, cancel and resubscribe controls. While requests run, only the progress view is
 * visible, and a failed request shows the error panel with a retry button. The retry button and
 * each of the three dialogs' success callbacks call initSubData again, so every change reloads the
 * screen from the server.
 */
package com.belrovan.cube.ui.activity.account;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;
import com.belrovan.cube.paletteApi.model.PalettePlan;
import com.belrovan.cube.paletteApi.model.PaletteSubscription;
import com.belrovan.cube.paletteApi.model.StripeCreditCardSummary;
import com.belrovan.cube.ui.activity.BaseActivity;
import com.belrovan.cube.ui.dialog.auth.CancelSubscriptionDialog;
import com.belrovan.cube.ui.dialog.auth.ChangeSubscriptionDialog;
import com.belrovan.cube.ui.dialog.auth.ResubscribeDialog;
import com.belrovan.cube.ui.view.CardDisplayItem;
import com.belrovan.cube.ui.view.CardItemWithTag;
import com.belrovan.cube.ui.view.UnderlineButton;
import com.belrovan.cube.util.TextUtils;

import java.util.List;

public class ManageSubscriptionActivity extends BaseActivity {
    /**
     * Each view field is looked up once in initViews, and every later method assumes initViews has
     * already run.
     */
    private View _btnChangeSub, _btnCancelSub, _btnReSub;
    /**
     * Each dialog is created on its first click and then reused, so it keeps the one success
     * listener set at creation.
     */
    private ChangeSubscriptionDialog _changeSubscriptionDialog;
    private CancelSubscriptionDialog _cancelSubscriptionDialog;
    private ResubscribeDialog _resubscribeDialog;
    private ProgressBar _viewProgress;
    private View _lytContainer;
    private View _divChangeSub, _divCancelPlan;
    private TextView _lblErrorMessage;
    private TextView _lblCancelMessage;
    private View _lytPlanInfo;
    private CardItemWithTag _subscriptionLineItem;
    private View _lytLoadError;
    private TextView _lblLoadErrorMessage;
    private UnderlineButton _btnLoadRetry;
    private TextView _lblCurrentPlan;
    private TextView _lblBillingDate;
    private CardDisplayItem _paymentInfo;
    private TextView _lblPaymentMissing;


    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // initViews must run before initSubData, because the load and its callbacks write to the
        // view fields.
        super.onCreate(savedInstanceState, R.layout.activity_manage_subscription);

        initViews();
        initSubData();
    }

    private void initViews() {
        _btnCancelSub = findViewById(R.id.btnCancelSub);
        _btnChangeSub = findViewById(R.id.btnChangeSub);
        _btnReSub = findViewById(R.id.btnResub);
        _divChangeSub = findViewById(R.id.divChangePlan);
        _divCancelPlan = findViewById(R.id.divCancelPlan);
        _lytContainer = findViewById(R.id.lytContainer);
        _viewProgress = findViewById(R.id.progress);
        _lblErrorMessage = findViewById(R.id.lbl_error_message);
        _lblCancelMessage = findViewById(R.id.lbl_cancel_message);
        _lytPlanInfo = findViewById(R.id.lytPlanInfo);
        _subscriptionLineItem = findViewById(R.id.btnActivePlan);
        _lytLoadError = findViewById(R.id.lytLoadError);
        _lblLoadErrorMessage = findViewById(R.id.lblLoadErrorMessage);
        _btnLoadRetry = findViewById(R.id.btnRetry);
        _lblCurrentPlan = findViewById(R.id.lblCurrentPlan);
        _lblBillingDate = findViewById(R.id.lblNextBillingDate);
        _lblPaymentMissing = findViewById(R.id.lblPaymentMissing);
        _paymentInfo = findViewById(R.id.itemPaymentInfo);

        _btnLoadRetry.setOnClickListener(onRetryButtonClick);

        // Clears the inline message label at startup; load failures go to the separate error
        // panel, not to this label.
        showMessage("");
    }

    private void initSubData() {
        // A signed-out user gets no request: the container is made visible and the activity closes
        // at once.
        if (!PaletteApi.get(this).isSignedIn()) {
            stopLoading();
            finish();
            return;
        }

        // Hides both the container and the error panel until a request finishes.
        showLoading();

        // The two requests are chained: the payment method is requested only after the
        // subscription list arrives, and the UI is filled only after both succeed. If either
        // fails, the error panel shows the network message for NETWORK_ERROR and the generic
        // message for any other code.
        PaletteApi.get(this).getSubscriptions(new PaletteApi.OnCompleteListener<List<PaletteSubscription>>() {
            @Override
            public void onSuccess(final List<PaletteSubscription> subscriptions) {
                // An empty list closes the screen; otherwise only the first subscription is shown
                // and any others are ignored.
                if (subscriptions.size() == 0) {
                    finish(); //No subscriptions were found on this account...
                    return;
                }
                final PaletteSubscription subscription = subscriptions.get(0);

                PaletteApi.get(ManageSubscriptionActivity.this).getPaymentMethod(new PaletteApi.OnCompleteListener<StripeCreditCardSummary>() {
                    @Override
                    public void onSuccess(StripeCreditCardSummary paymentMethod) {

                        boolean hasPaymentInfo = false;

                        // A null payment method means none is on file, so the card view is hidden
                        // and the missing-payment label is shown in its place.
                        if (paymentMethod == null) {
                            _paymentInfo.setVisibility(View.GONE);
                            _lblPaymentMissing.setVisibility(View.VISIBLE);
                        } else {
                            _paymentInfo.setCard(paymentMethod);
                            _paymentInfo.setVisibility(View.VISIBLE);
                            _lblPaymentMissing.setVisibility(View.GONE);
                            hasPaymentInfo = true;
                        }
                        // Fields and visibility are set before stopLoading, so the container only
                        // becomes visible once it is filled in.
                        updateSubscriptionInfo(subscription);
                        updateUiIfCancellationRequested(subscription, hasPaymentInfo);
                        stopLoading();
                    }

                    @Override
                    public void onFailure(PaletteApiError error) {
                        if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR))
                            showLoadError(R.string.network_error_message);
                        else
                            showLoadError(R.string.something_went_wrong);
                    }
                });
            }

            @Override
            public void onFailure(PaletteApiError error) {
                if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR))
                    showLoadError(R.string.network_error_message);
                else
                    showLoadError(R.string.something_went_wrong);
            }
        });
    }

    /**
     * A retry runs the whole load again, including both requests, starting from the loading state.
     */
    private View.OnClickListener onRetryButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            initSubData();
        }
    };

    private void updateSubscriptionInfo(PaletteSubscription paletteSubscription)
    {
        // The suffix stays empty when the plan matches neither interval nor either plan code, and
        // the label then shows the price alone.
        String intervalSuffix="";

        // The interval enum is checked first and the plan code literal is the fallback; for
        // example, a MONTHLY plan gives the price string followed by the per_month text.
        if (paletteSubscription.plan.interval == PalettePlan.Interval.MONTHLY || paletteSubscription.plan.planCode.equals("com.pantonefhi.monthly"))
            intervalSuffix = getResources().getString(R.string.per_month);
        else if (paletteSubscription.plan.interval == PalettePlan.Interval.YEARLY || paletteSubscription.plan.planCode.equals("com.pantonefhi.yearly"))
            intervalSuffix = getResources().getString(R.string.per_year);

        String priceText = paletteSubscription.plan.getPriceString() + intervalSuffix;
        _lblCurrentPlan.setText(priceText);

        _lblBillingDate.setText(TextUtils.getFormattedDate(paletteSubscription.currentPeriodEnd));

        // Examples: an ACTIVE monthly plan gives "<active> - <month>", and a TRIALING plan that is
        // not set to cancel gives "<active> - <free trial>".
        String tagText = getTagPrefixString(paletteSubscription.status) + " - " + getTagSuffixString(paletteSubscription);
        _subscriptionLineItem.tagView.setText(tagText);
        _subscriptionLineItem.setTagViewColor(getTagColor(paletteSubscription.status));
        _subscriptionLineItem.tagView.setVisibility(View.VISIBLE);
    }

    private void updateUiIfCancellationRequested(PaletteSubscription paletteSubscription, boolean hasPaymentInfo)
    {
        // Subscriptions whose payment source equals this literal get no cancel, change or
        // resubscribe controls here, only an explanatory message.
        boolean isApple = paletteSubscription.paymentSource.equals("apple_iap") ? true : false;
        boolean isCancelled = paletteSubscription.cancelAtPeriodEnd ? true : false;

        // Resulting states: not cancelled and isApple false shows plan info, cancel and change,
        // with resubscribe hidden. Cancelled and isApple false shows only resubscribe. When
        // isApple is true, the buttons, plan info and dividers are all hidden.
        _lytPlanInfo.setVisibility(!isCancelled && !isApple ? View.VISIBLE : View.GONE);
        _lblCancelMessage.setVisibility(isCancelled || paletteSubscription.status == PaletteSubscription.Status.SWITCHING ? View.VISIBLE : View.GONE);

        // Overrides the line above so the message is also shown for this payment source when the
        // subscription is neither cancelled nor switching.
        if(isApple)
            _lblCancelMessage.setVisibility(View.VISIBLE);

        _btnCancelSub.setVisibility(!isCancelled && !isApple ? View.VISIBLE : View.GONE);
        _btnChangeSub.setVisibility(!isCancelled && !isApple ? View.VISIBLE : View.GONE);
        _btnReSub.setVisibility(isCancelled && !isApple ? View.VISIBLE : View.GONE);
        _divChangeSub.setVisibility(!isApple ? View.VISIBLE : View.GONE);
        _divCancelPlan.setVisibility(!isApple ? View.VISIBLE : View.GONE);

        // The text is chosen in order: cancelled, then SWITCHING, then the isApple case, so a
        // cancelled subscription with this payment source shows the cancellation date text. When
        // none apply, the label keeps its old text but is hidden.
        if (isCancelled)
            _lblCancelMessage.setText(TextUtils.highlight(getString(R.string.manage_subscription_cancel_info, TextUtils.getFormattedDate(paletteSubscription.currentPeriodEnd)), true));
        else if (paletteSubscription.status == PaletteSubscription.Status.SWITCHING) {
            // The message takes three arguments: an interval chosen by isMonthly, the current
            // period end date, and the current plan's interval name, with both interval names
            // lowercased.
            boolean isMonthly = paletteSubscription.plan.interval == PalettePlan.Interval.MONTHLY;
            _lblCancelMessage.setText(TextUtils.highlight(
                    getString(R.string.manage_subscription_change_info, getResources().getString((isMonthly ? R.string.interval_year : R.string.interval_month)).toLowerCase(),
                            TextUtils.getFormattedDate(paletteSubscription.currentPeriodEnd),
                            getString((paletteSubscription.plan.interval == PalettePlan.Interval.MONTHLY ? R.string.interval_month : R.string.interval_year)).toLowerCase()), true));
        }
        else if(isApple) {
            _lblCancelMessage.setText(TextUtils.highlight(
                    getString(R.string.manage_subscription_iap_info)
                            ));
        }
    }

    /**
     * The container, error panel and progress view act as three states, and each of showLoading,
     * stopLoading and showLoadError leaves exactly one of them visible.
     */
    private void showLoading() {
        _lytContainer.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.INVISIBLE);
        _viewProgress.setVisibility(View.VISIBLE);
    }

    private void stopLoading() {
        _lytContainer.setVisibility(View.VISIBLE);
        _lytLoadError.setVisibility(View.INVISIBLE);
        _viewProgress.setVisibility(View.INVISIBLE);
    }

    private void showLoadError(String message) {
        _lytContainer.setVisibility(View.INVISIBLE);
        _viewProgress.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);
        _lblLoadErrorMessage.setText(message);
    }

    /**
     * This is the overload that both failure callbacks call, passing a string resource id.
     */
    private void showLoadError(int resId) {
        _lytContainer.setVisibility(View.INVISIBLE);
        _viewProgress.setVisibility(View.INVISIBLE);
        _lytLoadError.setVisibility(View.VISIBLE);
        _lblLoadErrorMessage.setText(resId);
    }

    private void showMessage(int resId) {
        _lblErrorMessage.setText(resId);
    }

    private void showMessage(String message) {
        _lblErrorMessage.setText(message);
    }

    /**
     * ACTIVE, TRIALING and SWITCHING all read as active; any status without a case here returns an
     * empty prefix.
     */
    private String getTagPrefixString(PaletteSubscription.Status status){

        switch (status) {
            case INCOMPLETE:
            case INCOMPLETE_EXPIRED:
                return getResources().getString(R.string.incomplete);
            case ACTIVE:
            case TRIALING:
            case SWITCHING:
                return getResources().getString(R.string.active);
            case PAST_DUE:
                return getResources().getString(R.string.past_due);
            case CANCELED:
                return getResources().getString(R.string.canceled);
            case UNPAID:
                return getResources().getString(R.string.unpaid);
        }
        return "";
    }

    /**
     * Returns the interval name for the listed statuses or for any subscription set to cancel at
     * period end. A TRIALING subscription that is not cancelling gets the free-trial text.
     * Everything else returns an empty string, as do plans that match neither interval nor plan
     * code.
     */
    private String getTagSuffixString(PaletteSubscription paletteSubscription){
        PaletteSubscription.Status status = paletteSubscription.status;
        boolean isCancelled = paletteSubscription.cancelAtPeriodEnd ? true : false;

        //Get plan interval even if user cancel his subscription
        PalettePlan.Interval planInterval = paletteSubscription.plan.interval;

        if (isCancelled || status == PaletteSubscription.Status.INCOMPLETE
                || status == PaletteSubscription.Status.INCOMPLETE_EXPIRED
                || status == PaletteSubscription.Status.ACTIVE
                || status == PaletteSubscription.Status.PAST_DUE
                || status == PaletteSubscription.Status.CANCELED
                || status == PaletteSubscription.Status.SWITCHING
                || status == PaletteSubscription.Status.UNPAID) {

            // Because && binds tighter than ||, the plan code check also runs when the interval is
            // null; for example, a null interval with the yearly code returns interval_year.
            if (planInterval != null && planInterval.equals(PalettePlan.Interval.MONTHLY)
                    || paletteSubscription.plan.planCode.equals("com.pantonefhi.monthly"))
                return getResources().getString(R.string.interval_month);
            else if (planInterval != null && planInterval.equals(PalettePlan.Interval.YEARLY)
                    || paletteSubscription.plan.planCode.equals("com.pantonefhi.yearly"))
                return getResources().getString(R.string.interval_year);
        }
        else if(status == PaletteSubscription.Status.TRIALING)
        {
            return getResources().getString(R.string.free_trial);
        }

        return "";
    }

    /**
     * Gray is used for the incomplete, canceled and unpaid statuses and for any status without a
     * case; green is used for ACTIVE, TRIALING, SWITCHING and PAST_DUE.
     */
    private int getTagColor(PaletteSubscription.Status status){
        switch (status) {
            case INCOMPLETE:
            case INCOMPLETE_EXPIRED:
            case CANCELED:
            case UNPAID:
                return R.color.palette_pro_gray;
            case ACTIVE:
            case TRIALING:
            case SWITCHING:
            case PAST_DUE:
                return R.color.palette_pro_green;
        }
        return R.color.palette_pro_gray;
    }

    /*** Button Clicks ***/

    public void onChangeSubscriptionClick(View view) {
        // The dialog's success callback reloads the subscription so the screen shows the new plan.
        if (_changeSubscriptionDialog == null) {
            _changeSubscriptionDialog = new ChangeSubscriptionDialog(this);
            _changeSubscriptionDialog.setOnTaskCompleteListener(new ChangeSubscriptionDialog.OnTaskCompleteListener() {
                @Override
                public void onSuccess() {
                    initSubData();
                }
            });
        }
        _changeSubscriptionDialog.show();
    }

    public void onCancelSubscriptionClick(View view) {
        // Same pattern as the change dialog: it is built once, and a successful cancellation
        // reloads the data so the resubscribe state appears.
        if (_cancelSubscriptionDialog == null) {
            _cancelSubscriptionDialog = new CancelSubscriptionDialog(this);
            _cancelSubscriptionDialog.setOnTaskCompleteListener(new CancelSubscriptionDialog.OnTaskCompleteListener() {
                @Override
                public void onSuccess() {
                    initSubData();
                }
            });
        }
        _cancelSubscriptionDialog.show();
    }

    public void onReSubscribeClick(View view) {
        // After a successful resubscribe the data is reloaded, which brings back the change and
        // cancel controls.
        if (_resubscribeDialog == null) {
            _resubscribeDialog = new ResubscribeDialog(this);
            _resubscribeDialog.setOnTaskCompleteListener(new ResubscribeDialog.OnTaskCompleteListener() {
                @Override
                public void onSuccess() {
                    initSubData();
                }
            });
        }
        _resubscribeDialog.show();
    }
}
