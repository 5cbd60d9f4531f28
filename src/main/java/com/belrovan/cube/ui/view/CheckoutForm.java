/*
 * Runs the checkout dialog that subscribes the user to one plan. On show, loadData fetches the
 * saved payment method and then, if a plan code is set, the plan list, filling the price labels
 * and switching the card fields between a read-only view of the saved card and empty editable
 * inputs. startTask leads to createSubscription, which either reuses the saved method or tokenizes
 * the typed card through StripeApi, deleting any saved method first. The fields _targetPlanCode,
 * _paymentMethod and _usingNewCard carry state between these callbacks, and onDismiss clears the
 * first two, so the plan code must be set before each showing.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;
import com.belrovan.cube.paletteApi.model.PalettePlan;
import com.belrovan.cube.paletteApi.model.PaletteSubscription;
import com.belrovan.cube.paletteApi.model.StripeCreditCard;
import com.belrovan.cube.paletteApi.model.StripeCreditCardSummary;
import com.belrovan.cube.util.StripeApi;
import com.belrovan.cube.util.StripeApiHelper;
import com.belrovan.cube.util.TextUtils;
import com.belrovan.cube.util.creditCard.CreditCardExpiryTextWatcher;
import com.belrovan.cube.util.creditCard.CreditCardFormattingTextWatcher;
import com.belrovan.cube.util.creditCard.CreditCardUtils;

import java.util.List;
import java.util.Locale;

/**
 * A form that shows information about the selected plan, the user's existing payment method (if
 * any), and allows the user to input card details.
 */
public class CheckoutForm extends UserManagementDialog
        implements CreditCardFormattingTextWatcher.CreditCardTypeChangeListener {
    /**
     * Receives the client secret and payment method id when creating a subscription needs a
     * further payment step before it completes.
     */
    public interface OnSubscriptionPaymentRequiresActionListener {
        /**
         * Called from onRequireAction, which receives paymentMethodId before clientSecret and
         * passes them on here in the opposite order.
         */
        void onPaymentAction(String clientSecret, String paymentMethodId);
    }

    /**
     * Separator removed from the card number text before validation and tokenizing, so "4242 4242"
     * becomes "42424242".
     */
    private static final char CARD_NUMBER_DIVIDER = ' ';
    /**
     * Splits the expiry text into month and year when tokenizing, and joins them when a saved card
     * is shown; for example, "08/27" gives 8 and 27.
     */
    private static final char CARD_DATE_DIVIDER = '/';

    private TextView _lblProductName;
    private TextView _lblProductPrice;
    private TextView _lblProductExtraInfo;
    private TextView _lblTotalPrice;
    private TextView _lblPlanInfo;
    /**
     * Plan code to subscribe to; when it is null, loadData skips the plan lookup. Set by
     * setSubscriptionTargetPlan and cleared in onDismiss.
     */
    private String _targetPlanCode = null;
    private FormTextInputLayout _textInputCardName;
    private AppCompatEditText _etCardName;
    private FormTextInputLayout _textInputCardNumber;
    private AppCompatEditText _etCardNumber;
    private FormTextInputLayout _textInputCardExp;
    private AppCompatEditText _etCardExp;
    private FormTextInputLayout _textInputCardCvv;
    private AppCompatEditText _etCardCvv;
    private View _lblEditPayment;
    private View _lblCancelEditPayment;
    /**
     * Saved card returned by getPaymentMethod, or null when there is none; a non-null value makes
     * a new token replace it by deleting it first.
     */
    private StripeCreditCardSummary _paymentMethod = null;
    /**
     * True while the card fields are editable and hold a new card. False while they show the saved
     * card, in which case validation is skipped and the saved method is reused.
     */
    private boolean _usingNewCard = true;
    private OnSubscriptionPaymentRequiresActionListener _paymentRequiresActionListener;
    /**
     * Shared result handler for every createSubscription call, whether the call uses the saved
     * method or a fresh token.
     */
    private PaletteApi.OnCreateSubscriptionCompleteListener onSubscriptionCreatedListener =
            new PaletteApi.OnCreateSubscriptionCompleteListener() {
                @Override
                public void onSuccess(PaletteSubscription subscription) {
                    // Refreshes cached account data before closing with success; successCallback
                    // runs on both outcomes, so a failed refresh never hides a subscription that
                    // was created.
                    PaletteApi.get(getContext()).updateCachedData(new PaletteApi.OnCompleteListener<Void>() {
                        @Override
                        public void onSuccess(Void object) {
                            successCallback();
                        }

                        @Override
                        public void onFailure(PaletteApiError error) {
                            successCallback();
                        }
                    });
                }

                @Override
                public void onRequireAction(PaletteSubscription subscription, String paymentMethodId, String clientSecret) {
                    // With no listener registered, a subscription that needs a further payment
                    // step leaves the dialog as it is, with no message.
                    if (_paymentRequiresActionListener != null)
                        _paymentRequiresActionListener.onPaymentAction(clientSecret, paymentMethodId);
                }

                @Override
                public void onFailure(PaletteApiError error) {
                    if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                        showMessage(R.string.network_error_message);
                    } else if (error.code.equals(PaletteApiError.Code.LIMIT_EXCEEDED)) {
                        showMessage(R.string.server_request_limit_exceed);
                    } else if (error.code.equals(PaletteApiError.Code.INVALID_CARD)) {
                        // An invalid card error reloads the saved payment method, which puts the
                        // card fields back into display mode or empty edit mode, and then shows
                        // the error.
                        loadData();    // reload the payment method
                        showMessage(R.string.payment_bad_card);
                    } else {
                        showMessage(R.string.something_went_wrong);
                    }
                }
            };


    public CheckoutForm(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        // Inflates the layout into the base dialog's form container; the card fields are then
        // looked up in that inflated view.
        View view = LayoutInflater.from(context).inflate(
                R.layout.layout_checkout_form, getFormContainerView(), true);

        // Link UI elements
        _lblProductName = findViewById(R.id.lblProductName);
        _lblProductPrice = findViewById(R.id.lblProductPrice);
        _lblProductExtraInfo = findViewById(R.id.lblProductExtraInfo);
        _lblTotalPrice = findViewById(R.id.lblTotalPrice);
        _lblPlanInfo = findViewById(R.id.lblPlanInfo);
        _etCardName = view.findViewById(R.id.itemCardName);
        _etCardNumber = view.findViewById(R.id.itemCardNumber);
        _etCardExp = view.findViewById(R.id.itemCardExp);
        _etCardCvv = view.findViewById(R.id.itemCardSecurity);
        _etCardName.setSingleLine(true);
        _etCardNumber.setSingleLine(true);
        _etCardExp.setSingleLine(true);
        _etCardCvv.setSingleLine(true);
        _textInputCardName = view.findViewById(R.id.textInput_cardName);
        _textInputCardNumber = view.findViewById(R.id.textInput_cardNumber);
        _textInputCardExp = view.findViewById(R.id.textInput_cardExp);
        _textInputCardCvv = view.findViewById(R.id.textInput_cardSecurity);
        // The number watcher calls setCardType on this form as the detected card type changes,
        // which updates the number and CVV icons.
        _etCardNumber.addTextChangedListener(new CreditCardFormattingTextWatcher(_etCardNumber, this));
        _etCardExp.addTextChangedListener(new CreditCardExpiryTextWatcher(_etCardExp));

        _lblEditPayment = findViewById(R.id.lblEditPayment);
        // Both edit links start hidden; enableCardDetailsEditMode and enableCardDetailsDisplayMode
        // decide which one shows once data has loaded.
        _lblEditPayment.setVisibility(GONE);
        _lblCancelEditPayment = findViewById(R.id.lblCancelEditPayment);
        _lblCancelEditPayment.setVisibility(GONE);

        setHeaderText(R.string.subscription_dialog_header);
        setConfirmBtnText(R.string.confirm);

        // Set onclick listeners
        _lblEditPayment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onEditPaymentMethodClick();
            }
        });
        _lblCancelEditPayment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelEditPaymentClick();
            }
        });
    }

    @Override
    protected void onShow() {
        // Every showing reloads the payment method and the plan, so the form never relies on what
        // an earlier showing fetched.
        loadData();
    }

    @Override
    public void onDismiss() {
        // Clears the plan and the saved card so that a later showing does not reuse them;
        // _usingNewCard keeps its value until loadData sets it again.
        _targetPlanCode = null;
        _paymentMethod = null;
    }

    @Override
    protected boolean validateFields() {
        // An existing payment method needs no card field validation
        if (!_usingNewCard) return true;

        // Reads the same four fields as createCardToken. The checks run in field order and stop at
        // the first failure, so only one message is shown at a time.
        String cardName = String.valueOf(_etCardName.getText());
        String cardNumber = String.valueOf(_etCardNumber.getText()).replace(String.valueOf(CARD_NUMBER_DIVIDER), "");
        String cardExpiry = String.valueOf(_etCardExp.getText());
        String cardCvv = String.valueOf(_etCardCvv.getText());

        // Card name
        if (cardName.isEmpty()) {
            showMessage(R.string.payment_no_card_holder_name);
            return false;
        }
        // Card number
        if (cardNumber.isEmpty()) {
            showMessage(R.string.payment_no_card_number);
            return false;
        } else if (!CreditCardUtils.isValidLite(cardNumber)) {
            showMessage(R.string.payment_bad_card_number);
            return false;
        }
        // Card expiry
        if (cardExpiry.length() < 5) {
            // Fewer than five characters cannot be a full MM/YY value such as "08/27"; longer text
            // goes on to isValidDate.
            showMessage(R.string.payment_bad_expiration);
            return false;
        } else if (!CreditCardUtils.isValidDate(cardExpiry)) {
            showMessage(R.string.payment_bad_expiration);
            return false;
        }
        // Card security
        if (cardCvv.isEmpty()) {
            showMessage(R.string.payment_no_security);
            return false;
        } else if (cardCvv.length() < 3) {
            // Only the minimum of three characters is checked, so longer codes, such as four
            // digits, also pass.
            showMessage(R.string.payment_bad_security);
            return false;
        }
        return true;
    }

    @Override
    protected void startTask() {
        // Starts the asynchronous subscription flow; its results arrive in
        // onSubscriptionCreatedListener or as messages on the form.
        createSubscription();
    }

    @Override
    protected void resetTextFieldErrors() {
        _textInputCardName.enableError(false);
        _textInputCardNumber.enableError(false);
        _textInputCardExp.enableError(false);
        _textInputCardCvv.enableError(false);
    }

    @Override
    protected void onReloadUi() {
        // A reload reruns the full two-step load, including the plan lookup.
        loadData();
    }

    /**
     * Sets the Palette plan that this form should use for subscription.
     *
     * @param planCode    The Palette Plan Code
     */
    public void setSubscriptionTargetPlan(String planCode) {
        // Only stored here; it takes effect on the next loadData, and onDismiss clears it.
        _targetPlanCode = planCode;
    }

    /**
     * Handles the result of a Stripe payment action.
     *
     * @param error     Null on success.
     */
    public void onStripePaymentResultCallback(StripeApiHelper.StripeApiError error) {
        // A null error means the extra payment step succeeded. As with a direct subscription, the
        // cache is refreshed and success is reported whether or not the refresh works.
        if (error == null) {
            PaletteApi.get(getContext()).updateCachedData(new PaletteApi.OnCompleteListener<Void>() {
                @Override
                public void onSuccess(Void object) {
                    successCallback();
                }

                @Override
                public void onFailure(PaletteApiError paletteApiError) {
                    successCallback();
                }
            });
        } else {
            // Shows the Stripe helper's message text directly rather than a string resource.
            showMessage(error.message);
        }
    }

    /**
     * Asynchronously loads data and updates the UI.
     */
    private void loadData() {
        // Start loading UI
        setUiLoading(true);

        // Load the saved payment method
        PaletteApi.get(getContext()).getPaymentMethod(new PaletteApi.OnCompleteListener<StripeCreditCardSummary>() {
            @Override
            public void onSuccess(StripeCreditCardSummary card) {
                // Stored before the UI update so that createSubscription and the cancel-edit link
                // can use it later; a null value leaves the fields in empty edit mode.
                _paymentMethod = card;
                updateCardDetailsUi(_paymentMethod);

                // Load selected plan if set. Otherwise, cancel loading.
                if (_targetPlanCode == null) {
                    setUiLoading(false);
                    return;
                }

                // Plans are requested for the PANTONE product and the device's country code in
                // lower case, for example "de" for a German locale.
                PaletteApi.get(getContext()).getUserPlans(PalettePlan.ProductCode.PANTONE,
                        Locale.getDefault().getCountry().toLowerCase(), new PaletteApi.OnCompleteListener<List<PalettePlan>>() {
                            @Override
                            public void onSuccess(List<PalettePlan> plans) {
                                // Find and display the targeted plan
                                for (PalettePlan p : plans) {
                                    // Matches on plan code; if no plan matches, the plan labels
                                    // keep their earlier text and loading still ends.
                                    if (p.planCode.equals(_targetPlanCode)) {
                                        updateSubscriptionPlanUi(p);
                                        break;
                                    }
                                }
                                setUiLoading(false);
                            }

                            @Override
                            public void onFailure(PaletteApiError error) {
                                // Stop loading and show error
                                if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                                    showLoadError(R.string.network_error_message);
                                } else {
                                    showLoadError(R.string.something_went_wrong);
                                }
                            }
                        });
            }

            @Override
            public void onFailure(PaletteApiError error) {
                // Stop loading and show error
                if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                    showLoadError(R.string.network_error_message);
                } else {
                    showLoadError(R.string.something_went_wrong);
                }
            }
        });
    }

    /**
     * Updates the UI based on the provided subscription plan details.
     *
     * @param plan  The Palette plan.
     */
    private void updateSubscriptionPlanUi(PalettePlan plan) {
        String summary;
        // detail begins as the plan price and is used as-is for the price labels. It is then
        // rewritten into the info sentence together with the per-period suffix.
        String detail = plan.getPriceString();

        // The monthly and yearly branches differ only in their interval and per-period strings;
        // any interval other than MONTHLY is treated as yearly.
        if (plan.interval.equals(PalettePlan.Interval.MONTHLY)) {
            // Only display as trial if one hasn't been used before
            if (plan.trialAvailable) {
                summary = getResources().getString(R.string.plan_info_trial_format,
                        getResources().getString(R.string.interval_month),
                        getResources().getString(R.string.trial_string));
                // With a trial, the product price reads as free and the total uses the plan's free
                // price string, while the info line still quotes the regular price per period.
                _lblProductPrice.setText(R.string.free);
                _lblTotalPrice.setText(plan.getFreePriceString());
                detail = getResources().getString(R.string.payment_info_trial,
                        detail + getResources().getString(R.string.per_month));
                _lblPlanInfo.setText(TextUtils.highlight(detail, true));
            } else {
                summary = getResources().getString(R.string.interval_month);
                _lblProductPrice.setText(detail);
                _lblTotalPrice.setText(detail);
                detail = getResources().getString(R.string.payment_info_trial_used,
                        detail + getResources().getString(R.string.per_month));
                _lblPlanInfo.setText(TextUtils.highlight(detail, true));
            }
        } else {
            if (plan.trialAvailable) {
                summary = getResources().getString(R.string.plan_info_trial_format,
                        getResources().getString(R.string.interval_year),
                        getResources().getString(R.string.trial_string));
                _lblProductPrice.setText(R.string.free);
                _lblTotalPrice.setText(plan.getFreePriceString());
                detail = getResources().getString(R.string.payment_info_trial,
                        detail + getResources().getString(R.string.per_year));
                _lblPlanInfo.setText(TextUtils.highlight(detail, true));
            } else {
                summary = getResources().getString(R.string.interval_year);
                _lblProductPrice.setText(detail);
                _lblTotalPrice.setText(detail);
                detail = getResources().getString(R.string.payment_info_trial_used,
                        detail + getResources().getString(R.string.per_year));
                _lblPlanInfo.setText(TextUtils.highlight(detail, true));
            }
        }


        // summary is set on each of the four paths above, so the extra-info label always shows the
        // interval, plus the trial note when a trial is available.
        _lblProductExtraInfo.setText(summary);
    }

    /**
     * Updates the UI based on the provided payment method details.
     *
     * @param card  The card summary. Null if no payment method exists.
     */
    private void updateCardDetailsUi(StripeCreditCardSummary card) {
        // A null card switches to edit mode without the cancel link, since there is no saved card
        // to return to.
        if (card == null) {
            // No payment method exists
            enableCardDetailsEditMode(false);
        } else {
            // Show the existing payment method
            enableCardDetailsDisplayMode(card);
        }
    }

    /**
     * Creates the subscription using saved card data if available. Otherwise, retrieve card from
     * fields to create a Stripe token and create the subscription.
     */
    private void createSubscription() {
        // Users who already hold the permission go straight to success with no request.
        if (PaletteApi.get(getContext()).hasPantonePermission()) {
            successCallback();
            return;
        }

        // Use the saved payment method unless a new card is being entered
        if (_paymentMethod == null || _usingNewCard) {
            // Tokenizes a new card when no method is saved, or when the user switched to editing a
            // new card.
            createCardToken();
        } else {
            // Passes a null token, which is how this form subscribes with the saved method.
            PaletteApi.get(getContext()).createSubscription(_targetPlanCode, null, onSubscriptionCreatedListener);
        }
    }

    /**
     * Creates a card token from the card fields. If a payment method already exists, deletes it
     * first, then creates the subscription with the new card.
     */
    private void createCardToken() {
        // Reads the fields again instead of sharing values with validateFields; spaces are removed
        // from the number in the same way.
        String cardName = String.valueOf(_etCardName.getText());
        String cardNumber = String.valueOf(_etCardNumber.getText()).replace(String.valueOf(CARD_NUMBER_DIVIDER), "");
        String cardExpiryStr = String.valueOf(_etCardExp.getText());
        String cardCvv = String.valueOf(_etCardCvv.getText());
        // Splitting "08/27" on the slash gives month 8 and the two-digit year 27, which are passed
        // as they are.
        String[] expiryComponents = cardExpiryStr.split(String.valueOf(CARD_DATE_DIVIDER));
        int expiryMonth = Integer.parseInt(expiryComponents[0]);
        int expiryYear = Integer.parseInt(expiryComponents[1]);

        StripeCreditCard card = new StripeCreditCard(cardNumber, expiryMonth, expiryYear, cardCvv, cardName);
        // Tokenizing comes first, so a card that Stripe rejects never causes the saved method to
        // be deleted.
        StripeApi.createCardToken(card, new StripeApi.OnCompleteListener() {
            // If a saved method exists, it is deleted before subscribing with the new token; a
            // failed delete ends the flow with a message and no subscription is attempted.
            @Override
            public void onSuccess(String token) {
                // Successfully tokenized a card

                if (_paymentMethod != null) {
                    // Delete the existing card
                    PaletteApi.get(getContext()).deletePaymentMethod(new PaletteApi.OnCompleteListener<StripeCreditCardSummary>() {
                        @Override
                        public void onSuccess(StripeCreditCardSummary removedCard) {
                            // Create subscription with new card
                            PaletteApi.get(getContext()).createSubscription(_targetPlanCode, token,
                                    onSubscriptionCreatedListener);
                        }

                        @Override
                        public void onFailure(PaletteApiError error) {
                            if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                                showMessage(R.string.network_error_message);
                            } else {
                                showMessage(R.string.something_went_wrong);
                            }
                        }
                    });
                } else {
                    // Create subscription with new card
                    PaletteApi.get(getContext()).createSubscription(_targetPlanCode, token,
                            onSubscriptionCreatedListener);
                }
            }

            @Override
            public void onFailure(StripeApi.Error e) {
                // Maps Stripe errors to messages: Card and RateLimit have their own strings, and
                // any other value gets the generic one.
                switch (e) {
                    case Card:
                        showMessage(R.string.payment_bad_card);
                        break;
                    case RateLimit:
                        showMessage(R.string.server_request_limit_exceed);
                        break;
                    default:
                        showMessage(R.string.something_went_wrong);
                        break;
                }
            }
        });
    }

    /**
     * Displays text fields required to input card details.
     *
     * @param showCancelBtn Whether the "cancel" button should be enabled.
     */
    private void enableCardDetailsEditMode(boolean showCancelBtn) {
        // Edit mode empties every field, so tapping edit clears the displayed saved card; the
        // saved method itself stays in _paymentMethod.
        _usingNewCard = true;
        if (showCancelBtn) {
            _lblCancelEditPayment.setVisibility(VISIBLE);
        } else {
            _lblCancelEditPayment.setVisibility(GONE);
        }
        _lblEditPayment.setVisibility(GONE);

        _etCardName.setText("");
        // The number input type is set back to numeric here, because display mode switches it to
        // text to show the bullet characters.
        _etCardNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        _etCardNumber.setText("");
        _etCardExp.setText("");
        _etCardCvv.setText("");

        // Resets both icons until the number watcher detects a type from new input.
        setCardType(CreditCardUtils.CreditCardType.Unknown);

        _etCardName.setEnabled(true);
        _etCardNumber.setEnabled(true);
        _etCardExp.setEnabled(true);
        _etCardCvv.setEnabled(true);
    }

    /**
     * Displays saved card details.
     *
     * @param card  The credit card data.
     */
    private void enableCardDetailsDisplayMode(StripeCreditCardSummary card) {
        _usingNewCard = false;
        _lblCancelEditPayment.setVisibility(GONE);
        _lblEditPayment.setVisibility(VISIBLE);

        // A holder name stored as the literal text "null" is shown as a dash.
        String holderName = card.holderName.equals("null") ? "-" : card.holderName;
        _etCardName.setText(holderName);
        _etCardNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        // Masks all but the last four digits; for example, last4 "4242" shows as three groups of
        // bullets followed by 4242.
        String obscuredNumber = "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 " + card.last4;
        _etCardNumber.setText(obscuredNumber);
        // Builds month/yy without zero padding; for example, month 3 and year 2027 give "3/27".
        String cardExp = card.expiryMonth + "" + CARD_DATE_DIVIDER + (card.expiryYear % 2000);
        _etCardExp.setText(cardExp);
        _etCardCvv.setText("\u2022\u2022\u2022");

        // The fields are disabled so the saved card cannot be edited until the edit link switches
        // modes.
        _etCardName.setEnabled(false);
        _etCardNumber.setEnabled(false);
        _etCardExp.setEnabled(false);
        _etCardCvv.setEnabled(false);

        setCardType(CreditCardUtils.getCardTypeFromBrand(card.brand));

        // Hide any error message
        showMessage("");
    }

    /**
     * Called when the user taps on the "edit payment method" button.
     */
    private void onEditPaymentMethodClick() {
        // The cancel link is shown because this path starts from display mode, where a saved card
        // exists to go back to.
        enableCardDetailsEditMode(true);
    }

    /**
     * Called when the user taps on the "cancel edit payment method" button.
     */
    private void onCancelEditPaymentClick() {
        // There is nothing to return to without a saved card; display mode also sets _usingNewCard
        // back to false.
        if (_paymentMethod == null) return;
        enableCardDetailsDisplayMode(_paymentMethod);
    }

    /**
     * Registers the receiver for subscriptions that need a further payment step; without one,
     * onRequireAction does nothing.
     */
    public final void setOnPaymentRequiresActionListener(OnSubscriptionPaymentRequiresActionListener listener) {
        _paymentRequiresActionListener = listener;
    }

    /**
     * Updates the card type indicator to the provided card type.
     */
    @Override
    public void setCardType(CreditCardUtils.CreditCardType type) {
        // Link icon to card type editText
        int iconId = CreditCardUtils.getCardDrawable(type);
        // Both icons go in the right-hand drawable slot of their fields; a value of 0 for the
        // other slots means no drawable.
        _etCardNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
        iconId = CreditCardUtils.getCardCvvDrawable(type);
        _etCardCvv.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
    }

    @Override
    protected SpannableString initSecondarySpannableText(ClickableSpan clickListener) {
        // This form shows no secondary text, and its secondary click handler does nothing.
        return null;
    }

    @Override
    protected void onSecondaryTextClick() {}
}
