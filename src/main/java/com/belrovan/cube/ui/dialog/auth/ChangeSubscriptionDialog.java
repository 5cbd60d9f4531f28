/*
 * Lets a signed-in user switch their subscription between a monthly and a yearly plan inside a
 * slide-up dialog. Showing the dialog loads the plans to price the two cards, then loads the
 * user's subscriptions inside the first request's success callback, and the first subscription's
 * interval picks which card is checked. Clicking the other card explains the switch and enables
 * Confirm. Confirm fetches the plans again, sends the matching plan code and refreshes the cached
 * data. After a closing loader animation, the dialog swaps to a confirmation view whose Got it
 * button notifies the listener and dismisses.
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
import com.belrovan.cube.ui.view.CheckedCardItem;
import com.belrovan.cube.ui.view.UnderlineButton;
import com.belrovan.cube.util.TextUtils;

import java.util.List;
import java.util.Locale;

/**
 * All views are looked up once in the constructor. The same instance can be shown again, because
 * dismiss clears the loaded data and show reloads it.
 */
public class ChangeSubscriptionDialog extends Dialog {
  public ChangeSubscriptionDialog(Context context) {
    // The layout must define every id looked up below, or findViewById returns null and the
    // listener wiring that follows throws.
    super(context, R.style.AppTheme_Dialog);

    setContentView(R.layout.dialog_change_subscription);

    // A dialog's window can be null, so the slide-up animation and the 50% dim are applied only
    // when one exists.
    if (getWindow() != null) {
      getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
      getWindow().setDimAmount(0.5f);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    _btnClose = findViewById(R.id.btnClose);
    // The listener fields declared further down are instance initializers, which Java runs right
    // after the super call, so they are already set here.
    _btnClose.setOnClickListener(closeButtonClickListener);
    _lytChangeSubInfo = findViewById(R.id.lytChangeSubInfo);
    _lytConfirmSubChange = findViewById(R.id.lytConfirmSubChanges);

    _lblHeader = findViewById(R.id.lblHeader);

    // Loading sub here
    _lytContainer = findViewById(R.id.lyt_form);
    _lytLoadError = findViewById(R.id.lytLoadError);
    _lblLoadError = findViewById(R.id.lblLoadErrorMessage);
    _btnRetry = findViewById(R.id.btnRetry);
    _loadingUi = findViewById(R.id.progress);

    _monthlyItem = findViewById(R.id.btnMonthly);
    _yearlyItem = findViewById(R.id.btnYearly);
    _lblChangedDesc = findViewById(R.id.lblChangedDesc);
    _lblErrorMessage = findViewById(R.id.lbl_error_message);
    _btnConfirm = findViewById(R.id.btnConfirm);
    _btnGotIt = findViewById(R.id.btnGotIt);
    _btnConfirm.setOnClickListener(confirmClickListener);
    _btnGotIt.setOnClickListener(gotItButtonClickListener);
    _loadingConfirmButton = findViewById(R.id.aniLoading);

    _lblPlanChangeDesc = findViewById(R.id.lblPlanChangeDesc);

    _btnRetry.setOnClickListener(retryLoadButtonClick);
    _monthlyItem.setOnClickListener(onMonthlyPlanClick);
    _yearlyItem.setOnClickListener(onYearlyPlanClick);
  }

  @Override
  public void show() {
    // super.show() runs first so the dialog is on screen before loading starts, which also lets
    // the immediate dismiss for signed-out users act on a shown dialog.
    super.show();
    loadSubscriptionData();
  }

  @Override
  public void dismiss() {
    super.dismiss();
    // Clearing the loaded plans and subscription means a later show() starts from a fresh load
    // instead of stale data.
    _plans = null;
    _currentSubscription = null;
  }

  private void setDialogHeader(int resId) {
    _lblHeader.setText(resId);
  }

  /**
   * A signed-out user has nothing to change, so the dialog closes at once. Otherwise it resets to
   * the plan picker with the spinner and chains two requests: plans first, then subscriptions.
   * Either failure shows the load-error panel, and its Retry button calls this method again.
   */
  private void loadSubscriptionData() {
    PaletteApi api = PaletteApi.get(getContext());
    if(api.isSignedIn() == false) {
      dismiss();
      return;
    }

    showConfirmUi(false);
    setUiLoading(true);
    _lblPlanChangeDesc.setVisibility(View.INVISIBLE);

    // Plans are requested for the PANTONE product and the device's lowercased country code, so a
    // US locale sends "us".
    PaletteApi.get(getContext()).getUserPlans(PalettePlan.ProductCode.PANTONE,
            Locale.getDefault().getCountry().toLowerCase(), new PaletteApi.OnCompleteListener<List<PalettePlan>>() {
              @Override
              public void onSuccess(List<PalettePlan> plans) {
                // A price title stays empty when no plan of that interval is returned. When
                // several plans share an interval, the last one in the list sets the title.
                String monthlyPrice = "";
                String yearlyPrice = "";

                _plans = plans;

                for(PalettePlan plan : plans) {
                  if(plan.interval == PalettePlan.Interval.MONTHLY) {
                    monthlyPrice = getContext().getString(R.string.interval_month)
                            + " \u2014 "
                            + plan.getPriceString();
                  } else if(plan.interval == PalettePlan.Interval.YEARLY) {
                    yearlyPrice = getContext().getString(R.string.interval_year)
                            + " \u2014 "
                            + plan.getPriceString();
                  }
                }

                _monthlyItem.setTitle(monthlyPrice);
                _yearlyItem.setTitle(yearlyPrice);

                PaletteApi.get(getContext()).getSubscriptions(new PaletteApi.OnCompleteListener<List<PaletteSubscription>>() {
                  @Override
                  public void onSuccess(List<PaletteSubscription> subs) {
                    // Only the first subscription is used. An empty list, or a subscription set to
                    // cancel at period end, closes the dialog without any message.
                    if(subs.size() > 0) {
                      PaletteSubscription sub = subs.get(0);
                      _currentSubscription = sub;
                      if (sub.cancelAtPeriodEnd) {
                        dismiss();
                        return;
                      }

                      updateCurrentSubscriptionInfo(sub);
                      // Confirm starts disabled because the checked card matches the current plan;
                      // picking the other card enables it.
                      setConfirmButtonEnable(false);
                      setUiLoading(false);
                    } else {
                      dismiss();
                    }
                  }

                  @Override
                  public void onFailure(PaletteApiError error) {
                    if(error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                      showLoadError(R.string.network_error_message);
                    } else {
                      showLoadError(R.string.something_went_wrong);
                    }
                  }
                });
              }

              @Override
              public void onFailure(PaletteApiError error) {
                if(error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                  showLoadError(R.string.network_error_message);
                } else {
                  showLoadError(R.string.something_went_wrong);
                }
              }
            });
  }

  private void setConfirmButtonEnable(boolean enable) {
    _btnConfirm.setEnabled(enable);
  }

  /**
   * Toggles between two views. false shows the plan picker with the change-plan header, close
   * button and Confirm. true shows the confirmation panel with only Got it, and hides the close
   * button.
   */
  private void showConfirmUi(boolean show) {
    setDialogHeader(show
            ? R.string.confirmation
            : R.string.change_plan);

    _btnClose.setVisibility(show
            ? View.INVISIBLE
            : View.VISIBLE);

    _lytChangeSubInfo.setVisibility(show
            ? View.GONE
            : View.VISIBLE);

    _lytConfirmSubChange.setVisibility(show
            ? View.VISIBLE
            : View.GONE);

    _btnConfirm.setVisibility(show
            ? View.GONE
            : View.VISIBLE);

    _btnGotIt.setVisibility(show
            ? View.VISIBLE
            : View.GONE);
  }

  /**
   * Checks the card for the current interval and gives it the renewal date subtitle, while the
   * other card shows its promotional text. An interval other than monthly or yearly leaves both
   * cards untouched.
   */
  private void updateCurrentSubscriptionInfo(PaletteSubscription subscription) {
    String renewDateFormatted = getContext().getResources().getString(R.string.subscription_change_renews_on,
            TextUtils.getFormattedDate(subscription.currentPeriodEnd));

    if (subscription.plan.interval == PalettePlan.Interval.MONTHLY) {
      _monthlyItem.setChecked(true);
      _yearlyItem.setChecked(false);

      _monthlyItem.setSubtitle(renewDateFormatted);
      _yearlyItem.setSubtitle(R.string.pantone_yearly_promotional);
    } else if(subscription.plan.interval == PalettePlan.Interval.YEARLY) {
      _monthlyItem.setChecked(false);
      _yearlyItem.setChecked(true);

      _monthlyItem.setSubtitle(R.string.pantone_monthly_promotional);
      _yearlyItem.setSubtitle(renewDateFormatted);
    }
  }

  /**
   * Used for failures while the change runs. It clears _loading, shows the text under the form and
   * puts Confirm back in place of the loader, so the user can press it again.
   */
  final void showMessage(int resourceId) {
    _loading = false;
    _lblErrorMessage.setText(resourceId);
    _lblErrorMessage.setVisibility(View.VISIBLE);
    _loadingConfirmButton.setVisibility(View.INVISIBLE);
    _btnConfirm.setVisibility(View.VISIBLE);
  }

  /**
   * Same as the resource-id overload, for an already-built message string.
   */
  final void showMessage(String message) {
    _loading = false;
    _lblErrorMessage.setText(message);
    _lblErrorMessage.setVisibility(View.VISIBLE);
    _loadingConfirmButton.setVisibility(View.INVISIBLE);
    _btnConfirm.setVisibility(View.VISIBLE);
  }

  /**
   * Swaps the form for the full-size loader, restarting its animation, or swaps back. Both cases
   * hide the load-error panel, so a retry through loadSubscriptionData clears any earlier error.
   */
  final void setUiLoading(boolean loading) {
    if (loading) {
      _loadingUi.playAnimation();
    }
    _loadingUi.setVisibility(loading
            ? View.VISIBLE
            : View.INVISIBLE);
    _lytContainer.setVisibility(loading
            ? View.INVISIBLE
            : View.VISIBLE);
    _lytLoadError.setVisibility(View.INVISIBLE);
  }

  /**
   * Shown when the initial plans or subscriptions request fails. It hides the form and the loader
   * so only the error panel is visible.
   */
  final void showLoadError(String errorMessage) {
    _lytContainer.setVisibility(View.INVISIBLE);
    _loadingUi.setVisibility(View.INVISIBLE);
    _lytLoadError.setVisibility(View.VISIBLE);
    _lblLoadError.setText(errorMessage);
  }

  final void showLoadError(int resourceId) {
    _lytContainer.setVisibility(View.INVISIBLE);
    _loadingUi.setVisibility(View.INVISIBLE);
    _lytLoadError.setVisibility(View.VISIBLE);
    _lblLoadError.setText(resourceId);
  }

  private void showButtonLoading() {
    // _loading is set before the loader starts, so the close, Confirm and Got it guards ignore
    // taps for the whole request chain.
    _loading = true;
    _btnConfirm.setVisibility(View.INVISIBLE);
    playStartAnimation(_loadingConfirmButton);
  }

  /**
   * Reverse of showButtonLoading. It is called only once the end animation has finished, so
   * Confirm returns after the loader's last frame.
   */
  private void stopButtonLoading() {
    _loading = false;
    _loadingConfirmButton.setVisibility(View.INVISIBLE);
    _btnConfirm.setVisibility(View.VISIBLE);
  }

  /**
   * Re-fetches the plans instead of reading _plans, picks the interval from the cards, changes the
   * subscription, then refreshes the cached data. Each failure ends in showMessage. Success ends
   * in playEndAnimation, whose finish reveals the confirmation view.
   */
  private void startTask() {
    showButtonLoading();
    // kept here: a dismiss while the requests run clears _currentSubscription
    final PaletteSubscription currentSubscription = _currentSubscription;

    PaletteApi.get(getContext()).getUserPlans(PalettePlan.ProductCode.PANTONE,
            Locale.getDefault().getCountry().toLowerCase(), new PaletteApi.OnCompleteListener<List<PalettePlan>>() {
              @Override
              public void onSuccess(List<PalettePlan> plans) {
                // The current interval is the fallback, and the cards override it only when
                // exactly one of them is checked. Example: with a YEARLY subscription and only the
                // monthly card checked, monthlySelected becomes true and the first MONTHLY plan's
                // code is sent.
                boolean monthlySelected = currentSubscription.plan.interval == PalettePlan.Interval.MONTHLY;
                if (_monthlyItem.isChecked() && !_yearlyItem.isChecked()) {
                  monthlySelected = true;
                } else if (!_monthlyItem.isChecked() && _yearlyItem.isChecked()) {
                  monthlySelected = false;
                }

                // The first plan with the chosen interval wins. If no plan matches, nothing is
                // sent and the user is told.
                String planCode = null;
                for(PalettePlan plan : plans) {
                  if (monthlySelected && plan.interval == PalettePlan.Interval.MONTHLY) {
                    planCode = plan.planCode;
                    break;
                  } else if (!monthlySelected && plan.interval == PalettePlan.Interval.YEARLY) {
                    planCode = plan.planCode;
                    break;
                  }
                }

                if(planCode == null) {
                  showMessage(R.string.something_went_wrong);
                  return;
                }

                PaletteApi.get(getContext()).changeSubscription(currentSubscription.id,
                        planCode, new PaletteApi.OnCompleteListener<PaletteSubscription>() {
                          @Override
                          public void onSuccess(PaletteSubscription subscription) {
                            // The cache refresh result does not change the outcome: success and
                            // failure both show the change message and finish the animation,
                            // because the subscription change has already succeeded by this point.
                            PaletteApi.get(getContext()).updateCachedData(new PaletteApi.OnCompleteListener<Void>() {
                              @Override
                              public void onSuccess(Void data) {
                                showChangedSubMessage(currentSubscription, subscription);
                                // dismissAfter is false, so the dialog stays open on the
                                // confirmation view until Got it is pressed.
                                playEndAnimation(_loadingConfirmButton, false);
                              }

                              @Override
                              public void onFailure(PaletteApiError data) {
                                showChangedSubMessage(currentSubscription, subscription);
                                playEndAnimation(_loadingConfirmButton, false);
                              }
                            });
                          }

                          @Override
                          public void onFailure(PaletteApiError error) {
                            if(error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                              showMessage(R.string.network_error_message);
                            } else {
                              // Only non-network errors are logged, with their code, at info
                              // level; network errors just get their own message.
                              Log.i(TAG, "Error changing sub: " + error.code);
                              showMessage(R.string.something_went_wrong);
                            }
                          }
                        });
              }

              @Override
              public void onFailure(PaletteApiError error) {
                if(error.code.equals(PaletteApiError.Code.NETWORK_ERROR)) {
                  showMessage(R.string.network_error_message);
                } else {
                  Log.i(TAG, "Error fetching user plans: " + error.code);
                  showMessage(R.string.something_went_wrong);
                }
              }
            });
  }

  private void showChangedSubMessage(PaletteSubscription currentSubscription, PaletteSubscription subscription) {
    // The old interval and period end come from currentSubscription, captured when the change
    // started. The new interval comes from the returned subscription. The format arguments, in
    // order, are old interval, date and new interval.
    boolean monthlySelected = subscription.plan.interval == PalettePlan.Interval.MONTHLY;

    String desc = getContext().getString(R.string.subscriptions_change_desc,
            getContext().getResources().getString(currentSubscription.plan.interval == PalettePlan.Interval.MONTHLY
                    ? R.string.interval_month
                    : R.string.interval_year).toLowerCase(),
            TextUtils.getFormattedDate(currentSubscription.currentPeriodEnd),
            getContext().getResources().getString(!monthlySelected
                    ? R.string.interval_year
                    : R.string.interval_month).toLowerCase());
    _lblChangedDesc.setText(TextUtils.highlight(desc, true));
  }

  /**
   * Takes the same three format arguments as showChangedSubMessage, but reads the live
   * _currentSubscription and uses the subscriptions_changed_desc string. It is shown under the
   * cards before any change is sent, so the subscription must already be loaded.
   */
  private void updateDescOnPlanChange(boolean monthlySelected) {
    _lblPlanChangeDesc.setVisibility(View.VISIBLE);
    String desc = getContext().getString(R.string.subscriptions_changed_desc,
            getContext().getResources().getString(_currentSubscription.plan.interval == PalettePlan.Interval.MONTHLY
                    ? R.string.interval_month
                    : R.string.interval_year).toLowerCase(),
            TextUtils.getFormattedDate(_currentSubscription.currentPeriodEnd),
            getContext().getResources().getString(!monthlySelected
                    ? R.string.interval_year
                    : R.string.interval_month).toLowerCase());
    _lblPlanChangeDesc.setText(TextUtils.highlight(desc, true));
  }

  /**
   * Plays once from progress 0 up to ANI_LOOP_END. Its end listener then removes itself and loops
   * frames ANI_LOOP_START to ANI_LOOP_END forever, until playEndAnimation takes over. With 0 and
   * 19, the intro and the loop cover the same frames.
   */
  private void playStartAnimation(final LottieAnimationView loadingAni) {
    // Play start ani
    loadingAni.setVisibility(View.VISIBLE);
    loadingAni.setProgress(0);
    loadingAni.setMaxFrame(ANI_LOOP_END);
    loadingAni.addAnimatorListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // Removing the listener first stops it from running again once the looped playback begins.
        loadingAni.removeAllAnimatorListeners();
        loadingAni.setRepeatCount(LottieDrawable.INFINITE);
        loadingAni.setMinAndMaxFrame(ANI_LOOP_START, ANI_LOOP_END);
        loadingAni.playAnimation();
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    });
    loadingAni.playAnimation();
  }

  /**
   * Removes the loop listener, pauses, then plays once from the current progress to 1, so the
   * loader finishes its remaining frames instead of jumping. Example: paused at progress 0.3, it
   * plays 0.3 through 1. When that ends, Confirm comes back, the confirmation view shows, and the
   * dialog closes only if dismissAfter is true.
   */
  private void playEndAnimation(final LottieAnimationView loadingAni, final boolean dismissAfter) {
    // Play end ani
    loadingAni.setVisibility(View.VISIBLE);
    loadingAni.removeAllAnimatorListeners();
    loadingAni.pauseAnimation();
    // A repeat count of 0 ends the INFINITE repeat set by the start listener. Without it the end
    // callback would not fire.
    loadingAni.setRepeatCount(0);
    loadingAni.setMinAndMaxProgress(loadingAni.getProgress(), 1);
    loadingAni.addAnimatorListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        loadingAni.removeAllAnimatorListeners();
        stopButtonLoading();
        showConfirmUi(true);
        if(dismissAfter) {
          dismiss();
        }
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }

    });
    loadingAni.playAnimation();
  }

  private View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Close taps are ignored while a change request runs, so the dialog stays open until it
      // finishes.
      if (_loading) {
        return;
      }

      dismiss();
    }
  };

  private View.OnClickListener confirmClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Ignores repeated taps so a second change request cannot start while one is running.
      if (_loading) {
        return;
      }

      startTask();
    }
  };

  private View.OnClickListener retryLoadButtonClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Reruns the whole two-step load, which also clears the error panel through setUiLoading.
      loadSubscriptionData();
    }
  };

  private View.OnClickListener onMonthlyPlanClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Selecting monthly unchecks yearly, so exactly one card is checked. If monthly is the
      // current plan, the hint is hidden and Confirm disabled; otherwise the hint describes the
      // switch and Confirm is enabled. The subscription must be loaded before this runs.
      _monthlyItem.setChecked(true);
      _yearlyItem.setChecked(false);

      if (_monthlyItem.isChecked()
              && _currentSubscription.plan.interval == PalettePlan.Interval.MONTHLY) {
        _lblPlanChangeDesc.setVisibility(View.INVISIBLE);
        setConfirmButtonEnable(false);
      } else {
        updateDescOnPlanChange(true);
        setConfirmButtonEnable(true);
      }
    }
  };

  private View.OnClickListener onYearlyPlanClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Mirror of the monthly click: choosing the current yearly plan hides the hint and disables
      // Confirm, and choosing a change shows the hint and enables Confirm.
      _monthlyItem.setChecked(false);
      _yearlyItem.setChecked(true);

      if (_yearlyItem.isChecked()
              && _currentSubscription.plan.interval == PalettePlan.Interval.YEARLY) {
        _lblPlanChangeDesc.setVisibility(View.INVISIBLE);
        setConfirmButtonEnable(false);
      } else {
        updateDescOnPlanChange(false);
        setConfirmButtonEnable(true);
      }
    }
  };

  private View.OnClickListener gotItButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (_loading) {
        return;
      }

      // The listener is optional. Got it is visible only after a successful change, so the
      // listener runs only for a completed switch.
      if (_listener != null) {
        _listener.onSuccess();
      }

      dismiss();
    }
  };

  //region Member variable
  private final static String TAG = "Cube-" + ChangeSubscriptionDialog.class.getSimpleName();
  private static final int POST_SUCCESS_DURATION = 800;
  /**
   * While true, the close, confirm and Got it clicks of this dialog are ignored.
   */
  private boolean _loading;

  private ImageView _btnClose;
  private View _lytChangeSubInfo;
  private View _lytConfirmSubChange;

  private TextView _lblErrorMessage;
  private TextView _lblChangedDesc;
  private Button _btnConfirm;
  private Button _btnGotIt;

  private View _lytContainer;
  private View _lytLoadError;
  private TextView _lblLoadError;
  private UnderlineButton _btnRetry;
  private LottieAnimationView _loadingUi;

  private CheckedCardItem _monthlyItem;
  private CheckedCardItem _yearlyItem;

  private LottieAnimationView _loadingConfirmButton;

  /**
   * Frame range of the loader's looping segment; playStartAnimation also stops its intro at
   * ANI_LOOP_END before looping.
   */
  private static int ANI_LOOP_START = 0;
  private static int ANI_LOOP_END = 19;

  private OnTaskCompleteListener _listener;
  private TextView _lblHeader;
  private TextView _lblPlanChangeDesc;
  private List<PalettePlan> _plans;
  /**
   * First subscription from the load. The card clicks and updateDescOnPlanChange read it directly,
   * and dismiss sets it to null.
   */
  private PaletteSubscription _currentSubscription;
  //endregion

  public final void setOnTaskCompleteListener(OnTaskCompleteListener listener) {
    // Only one listener is kept, so this replaces any earlier one, and null leaves Got it with no
    // callback.
    _listener = listener;
  }

  /**
   * Called with no data when the user presses Got it after a successful plan change.
   */
  public interface OnTaskCompleteListener {
    void onSuccess();
  }
}
