/*
 * Loads the signed-in user's saved payment card into a dialog, shows it read-only or as an empty
 * editable form, and lets the user replace or remove it. Each show() calls loadPaymentDetails,
 * which switches between a full-form loading animation, the card form, and a load-error panel with
 * a retry button. Display mode and edit mode differ in which buttons are visible and whether the
 * fields are enabled. Updating validates the fields locally, then hands a confirmation dialog a
 * callback that builds the Stripe card token; its results return the form to display mode or show
 * an inline message.
 */
package com.belrovan.cube.ui.dialog.auth;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatEditText;

import com.airbnb.lottie.LottieAnimationView;
import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;
import com.belrovan.cube.paletteApi.model.StripeCreditCard;
import com.belrovan.cube.paletteApi.model.StripeCreditCardSummary;
import com.belrovan.cube.ui.view.UnderlineButton;
import com.belrovan.cube.util.StripeApi;
import com.belrovan.cube.util.creditCard.CreditCardExpiryTextWatcher;
import com.belrovan.cube.util.creditCard.CreditCardFormattingTextWatcher;
import com.belrovan.cube.util.creditCard.CreditCardUtils;

public class ManagePaymentDialog extends Dialog implements CreditCardFormattingTextWatcher.CreditCardTypeChangeListener {

  /**
   * Splits the typed expiry into month and year in performUpdateCard.
   */
  private static final char CARD_DATE_DIVIDER = '/';
  /**
   * Stripped from the typed card number before it is validated and sent.
   */
  private static final char CARD_NUMBER_DIVIDER = ' ';

  /**
   * Static, so it is shared by every instance of this dialog; set by showLoading and cleared by
   * showMessage and stopLoading, and the close button ignores taps while it is set.
   */
  private static boolean _loading;
  /**
   * The card last shown in display mode; cancelling an edit re-renders this summary.
   */
  private StripeCreditCardSummary _currentCardSummary;
  private View _lytViewContainer;


  private LottieAnimationView _uiLoading;
  private LottieAnimationView _buttonLoading;
  private TextView _lblErrorMessage;

  private View _lytLoadError;
  private TextView _lblLoadErrorMessage;
  private UnderlineButton _btnLoadRetry;

  private View _btnUpdate;
  private Button _btnConfirmUpdate;
  private UnderlineButton _btnCancelUpdate;
  private UnderlineButton _btnRemoveCard;

  private AppCompatEditText _etCardName;
  private AppCompatEditText _etCardNumber;
  private AppCompatEditText _etCardExp;
  private AppCompatEditText _etCardCvv;

  /**
   * Created on the first remove request and reused afterwards, so its completion listener is
   * registered only once.
   */
  private DeletePaymentMethodDialog _deletePaymentDialog = null;

  private View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View pView) {
      // Closing is blocked while a card operation is in progress.
      if (_loading) return;
      dismiss();
    }
  };

  private View.OnClickListener retryClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View pView) {
      loadPaymentDetails();
    }
  };

  private View.OnClickListener updateClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      showCardEditMode(true);
    }
  };

  private View.OnClickListener confirmUpdateClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      performUpdateCard();
    }
  };

  private View.OnClickListener removeCardClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      performRemoveCard();
    }
  };

  private View.OnClickListener cancelUpdateClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Cancelling discards the typed values by re-rendering the stored summary, which also
      // disables the fields again.
      showCardDisplayMode(_currentCardSummary);
    }
  };




  public ManagePaymentDialog(Context pContext) {
    super(pContext, R.style.AppTheme_Dialog);
    // The content view must be set before any findViewById call below, or those lookups would find
    // nothing.
    setContentView(R.layout.dialog_manage_payment);


    // getWindow() can return null, so window styling is applied only when a window exists.
    if (getWindow() != null) {
      getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
      getWindow().setDimAmount(0.5f);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    ImageView btnClose = findViewById(R.id.btnClose);
    btnClose.setOnClickListener(closeButtonClickListener);

    _lytViewContainer = findViewById(R.id.lyt_form);
    _uiLoading = findViewById(R.id.progress);
    _buttonLoading = findViewById(R.id.aniLoading);
    _lblErrorMessage = findViewById(R.id.lbl_error_message);

    _lytLoadError = findViewById(R.id.lytLoadError);
    _lblLoadErrorMessage = findViewById(R.id.lblLoadErrorMessage);
    _btnLoadRetry = findViewById(R.id.btnRetry);

    _btnUpdate = findViewById(R.id.btnUpdate);
    _btnConfirmUpdate = findViewById(R.id.btnConfirmUpdate);
    _btnCancelUpdate = findViewById(R.id.btnCancelUpdate);
    _btnRemoveCard = findViewById(R.id.btnRemoveCard);

    _etCardName = findViewById(R.id.itemCardName);
    _etCardNumber = findViewById(R.id.itemCardNumber);
    _etCardExp = findViewById(R.id.itemCardExp);
    _etCardCvv = findViewById(R.id.itemCardSecurity);

    _etCardName.setSingleLine(true);
    _etCardNumber.setSingleLine(true);
    _etCardExp.setSingleLine(true);
    _etCardCvv.setSingleLine(true);

    initListeners();
  }


  private void initListeners() {
    _btnLoadRetry.setOnClickListener(retryClickListener);

    // The formatting watcher reports card-type changes back through this dialog's setCardType.
    _etCardNumber.addTextChangedListener(new CreditCardFormattingTextWatcher(_etCardNumber,this));
    _etCardExp.addTextChangedListener(new CreditCardExpiryTextWatcher(_etCardExp));

    _btnUpdate.setOnClickListener(updateClickListener);
    _btnConfirmUpdate.setOnClickListener(confirmUpdateClickListener);
    _btnRemoveCard.setOnClickListener(removeCardClickListener);
    _btnCancelUpdate.setOnClickListener(cancelUpdateClickListener);
  }


  @Override
  public void show() {
    super.show();
    // Loading starts after super.show() so the loading animation is visible; because this runs on
    // every show, reopening the dialog refreshes the card.
    loadPaymentDetails();
  }


  private void loadPaymentDetails() {
    // With no signed-in user there is no card to fetch, so the dialog closes without a request.
    if (!PaletteApi.get(getContext()).isSignedIn()) {
      dismiss();
      return;
    }

    setUiLoading(true);

    PaletteApi
        .get(getContext())
        .getPaymentMethod(new PaletteApi.OnCompleteListener<StripeCreditCardSummary>() {
          @Override
          public void onSuccess(StripeCreditCardSummary creditCardSummary) {
            // The form is filled before the loading state is cleared, so it is already populated
            // when revealed.
            prefillCardForm(creditCardSummary);
            setUiLoading(false);
          }

          @Override
          public void onFailure(PaletteApiError error) {
            // Only network errors get a specific message; every other code shows the generic one.
            // setUiLoading is not called here because showLoadError hides the loading animation
            // itself.
            if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
              showLoadError(R.string.network_error_message);
            }
            else showLoadError(R.string.something_went_wrong);
          }
        });
  }


  private void prefillCardForm(StripeCreditCardSummary creditCardSummary) {
    // A null summary means no card is on file, so edit mode opens without a cancel button since
    // there is nothing to return to.
    if (creditCardSummary == null) {
      showCardEditMode(false); //no card on file. show edit mode.
      return;
    }
    showCardDisplayMode(creditCardSummary);
  }




  private void showCardEditMode(boolean showCancel) {
    _btnUpdate.setVisibility(View.INVISIBLE);
    _btnConfirmUpdate.setVisibility(View.VISIBLE);
    _btnCancelUpdate.setVisibility(showCancel ? View.VISIBLE : View.INVISIBLE);
    _btnRemoveCard.setVisibility(View.INVISIBLE);

    // The confirm button reads as an update when an existing card is being replaced and as adding
    // new details otherwise.
    _btnConfirmUpdate.setText(showCancel ? R.string.update_details : R.string.add_new_details);

    _etCardName.setText("");
    // Display mode switches this field to text input for the masked bullets, so numeric input is
    // restored for typing.
    _etCardNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
    _etCardNumber.setText("");
    _etCardExp.setText("");
    _etCardCvv.setText("");

    // The fields have just been cleared, so the brand icons are reset to the unknown type.
    setCardType(CreditCardUtils.CreditCardType.Unknown);

    _etCardName.setEnabled(true);
    _etCardNumber.setEnabled(true);
    _etCardExp.setEnabled(true);
    _etCardCvv.setEnabled(true);
  }


  private void showCardDisplayMode(StripeCreditCardSummary creditCardSummary) {
    // Clearing the message runs first because showMessage also hides the update button and shows
    // confirm; the visibility settings below override that.
    showMessage("");

    _currentCardSummary = creditCardSummary;

    _btnUpdate.setVisibility(View.VISIBLE);
    _btnConfirmUpdate.setVisibility(View.INVISIBLE);
    _btnCancelUpdate.setVisibility(View.INVISIBLE);
    _btnRemoveCard.setVisibility(View.VISIBLE);

    // A holder name equal to the string "null" is displayed as a dash.
    _etCardName.setText(creditCardSummary.holderName.equals("null") ? "-" : creditCardSummary.holderName);

    _etCardNumber.setInputType(InputType.TYPE_CLASS_TEXT);
    _etCardNumber.setText("•••• •••• •••• " + creditCardSummary.last4);

    // The year is reduced modulo 2000 and the month is not padded: month 7, year 2027 shows
    // "7/27".
    _etCardExp.setText(creditCardSummary.expiryMonth + "/" + (creditCardSummary.expiryYear % 2000));

    _etCardCvv.setText("•••");

    _etCardName.setEnabled(false);
    _etCardNumber.setEnabled(false);
    _etCardExp.setEnabled(false);
    _etCardCvv.setEnabled(false);

    // The brand reported in the summary selects the icons for the number and CVV fields.
    setCardType(CreditCardUtils.getCardTypeFromBrand(creditCardSummary.brand));
  }

  /**
   * Ends any button loading state, shows the inline message and puts the confirm button back in
   * place of update; the String overload below does the same.
   */
  final void showMessage(@StringRes int message) {
    _loading = false;
    _lblErrorMessage.setText(message);
    _lblErrorMessage.setVisibility(View.VISIBLE);
    _buttonLoading.setVisibility(View.INVISIBLE);

    _btnUpdate.setVisibility(View.INVISIBLE);
    _btnConfirmUpdate.setVisibility(View.VISIBLE);
  }


  final void showMessage(String message) {
    _loading = false;
    _lblErrorMessage.setText(message);
    _lblErrorMessage.setVisibility(View.VISIBLE);
    _buttonLoading.setVisibility(View.INVISIBLE);

    _btnUpdate.setVisibility(View.INVISIBLE);
    _btnConfirmUpdate.setVisibility(View.VISIBLE);
  }

  /**
   * Sets the shared flag that blocks closing, and hides both action buttons so the operation
   * cannot be started twice.
   */
  final void showLoading() {
    _loading = true;
    _lblErrorMessage.setVisibility(View.INVISIBLE);
    _btnUpdate.setVisibility(View.INVISIBLE);
    _btnConfirmUpdate.setVisibility(View.INVISIBLE);
    _buttonLoading.setVisibility(View.VISIBLE);
    _buttonLoading.playAnimation();
  }

  final void stopLoading() {
    _loading = false;
    _lblErrorMessage.setVisibility(View.INVISIBLE);
    _buttonLoading.setVisibility(View.INVISIBLE);
    _btnConfirmUpdate.setVisibility(View.VISIBLE);
    _btnUpdate.setVisibility(View.INVISIBLE);
  }

  /**
   * Always hides the load-error panel, so a retry removes the earlier error before the new request
   * starts.
   */
  final void setUiLoading(boolean loading) {
    _lytViewContainer.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    _lytLoadError.setVisibility(View.INVISIBLE);
    if (loading) _uiLoading.playAnimation();
    _uiLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
  }


  /**
   * Replaces both the form and the loading animation with the error panel; the int overload below
   * does the same with a string resource.
   */
  final void showLoadError(String message) {
    _lytViewContainer.setVisibility(View.INVISIBLE);
    _uiLoading.setVisibility(View.INVISIBLE);
    _lytLoadError.setVisibility(View.VISIBLE);
    _lblLoadErrorMessage.setText(message);
  }


  final void showLoadError(@StringRes int message) {
    _lytViewContainer.setVisibility(View.INVISIBLE);
    _uiLoading.setVisibility(View.INVISIBLE);
    _lytLoadError.setVisibility(View.VISIBLE);
    _lblLoadErrorMessage.setText(message);
  }





  /**
   * The checks run in field order, and the first one that fails shows its message and stops the
   * update.
   */
  private void performUpdateCard() {
    @NonNull String cardName = String.valueOf(_etCardName.getText());
    // Spaces are removed before validation, e.g. "4242 4242 4242 4242" becomes "4242424242424242".
    @NonNull String cardNumber = String.valueOf(_etCardNumber.getText()).replace(String.valueOf(CARD_NUMBER_DIVIDER),"");
    @NonNull String cardExpiry = String.valueOf(_etCardExp.getText());
    @NonNull String cardSecurity = String.valueOf(_etCardCvv.getText());

    if (cardName.isEmpty()) {
      showMessage(R.string.payment_no_card_holder_name);
      return;
    }

    if (cardNumber.isEmpty()) {
      showMessage(R.string.payment_no_card_number);
      return;
    }

    if (!CreditCardUtils.isValidLite(cardNumber)) {
      showMessage(R.string.payment_bad_card_number);
      return;
    }

    if (cardExpiry.isEmpty()) {
      showMessage(R.string.payment_no_expiration);
      return;
    }

    if (!CreditCardUtils.isValidDate(cardExpiry)) {
      showMessage(R.string.payment_bad_expiration);
      return;
    }

    // Splitting and parsing rely on isValidDate having accepted the string; "08/27" gives month 8
    // and year 27, and the year is passed on as typed.
    String[] cardExpiryExp = cardExpiry.split(String.valueOf(CARD_DATE_DIVIDER));
    final int cardExpirationMonth = Integer.parseInt(cardExpiryExp[0]);
    final int cardExpirationYear = Integer.parseInt(cardExpiryExp[1]);

    if (cardSecurity.isEmpty()) {
      showMessage(R.string.payment_no_security);
      return;
    }

    // Only a minimum length of three is checked here.
    if (cardSecurity.length() < 3) {
      showMessage(R.string.payment_bad_security);
      return;
    }

    // The previous message is cleared before the confirmation dialog opens.
    showMessage("");

    ConfirmPaymentMethodUpdateDialog confirmDialog = new ConfirmPaymentMethodUpdateDialog(getContext());
    // The confirmation dialog drives the update; on success the returned card becomes the
    // displayed and stored summary.
    confirmDialog.setOnTaskCompleteListener(new ConfirmPaymentMethodUpdateDialog.OnTaskCompleteListener() {
      @Override
      public void onSuccess(StripeCreditCardSummary creditCardSummary) {
        showCardDisplayMode(creditCardSummary);
      }

      @Override
      public void onRequestPaymentToken(StripeApi.OnCompleteListener listener) {
        // The card is built from the values validated above, which the anonymous class captures as
        // effectively final locals.
        StripeApi.createCardToken(new StripeCreditCard(
            cardNumber,
            cardExpirationMonth,
            cardExpirationYear,
            cardSecurity,
            cardName
        ), listener);
      }

      @Override
      public void onFailure(PaletteApiError error) {
        // Server error codes are mapped to messages; any code not listed gets the generic one.
        if (error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
          showMessage(R.string.network_error_message);
        }
        else if (error.code.equals(PaletteApiError.Code.INVALID_CARD)) {
          showMessage(R.string.manage_card_invalid_card_message);
        }
        else if (error.code.equals(PaletteApiError.Code.LIMIT_EXCEEDED)) {
          showMessage(R.string.server_request_limit_exceed);
        }
        else showMessage(R.string.something_went_wrong);
      }

      @Override
      public void onStripeFailure(StripeApi.Error code) {
        // Stripe card errors and rate limits get their own messages; any other Stripe error gets
        // the generic one.
        switch (code) {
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

    confirmDialog.show();
  }


  private void performRemoveCard() {
   if (_deletePaymentDialog == null) {
     _deletePaymentDialog = new DeletePaymentMethodDialog(getContext());
     _deletePaymentDialog.setOnTaskCompleteListener(new DeletePaymentMethodDialog.OnTaskCompleteListener() {
       @Override
       public void onSuccess() {
         // After deletion there is no card left, so edit mode opens without a cancel button.
         showCardEditMode(false);
       }
     });
   }

    _deletePaymentDialog.show();
  }


  @Override
  public void setCardType(CreditCardUtils.CreditCardType creditCardType) {
    _etCardNumber.setCompoundDrawablesWithIntrinsicBounds(
        0,
        0,
        CreditCardUtils.getCardDrawable(creditCardType),
        0
    );

    _etCardCvv.setCompoundDrawablesWithIntrinsicBounds(
        0,
        0,
        CreditCardUtils.getCardCvvDrawable(creditCardType),
        0
    );
  }
}
