/*
 * Shows a screen for choosing a monthly or yearly PANTONE subscription, or closes itself when the
 * user already has that permission. On create it wires the two plan checkboxes so that at most one
 * stays checked, then asks PaletteApi for plans and shows a progress view until the shared
 * listener fills in prices or shows a retry panel. The fetched plans are kept in _plans, and
 * checkout uses whichever plan matches the checked box to open the subscription authentication
 * page. Auth and subscription changes from BaseActivity trigger a reload or close.
 */
package com.belrovan.cube.ui.activity.account;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;
import com.belrovan.cube.paletteApi.model.PalettePlan;
import com.belrovan.cube.ui.activity.BaseActivity;
import com.belrovan.cube.ui.dialog.auth.TermsAndConditionsDialog;
import com.belrovan.cube.ui.view.AuthenticationPager;
import com.belrovan.cube.ui.view.PlanCheckbox;
import com.belrovan.cube.ui.view.UnderlineButton;
import com.belrovan.cube.util.TextUtils;

import java.util.List;
import java.util.Locale;

public class ChooseSubscriptionActivity extends BaseActivity {
	/**
	 * Public request code for this screen; it is not used in this class itself.
	 */
	public final static int REQUEST_SUB = 121;
	
	private View _lytContainer;
	private ProgressBar _viewProgress;
	private View _lytLoadError;
	private TextView _lblLoadErrorMessage;
	private PlanCheckbox checkYearly;
	private PlanCheckbox checkMonthly;
	private TermsAndConditionsDialog _termsAndConditionsDialog;
	private TextView _btnCheckout;
	private LottieAnimationView _btnLoading;
	private UnderlineButton _btnLoadRetry;
	/**
	 * Null until the first successful fetch, so getSelectedPlan returns null and checkout does
	 * nothing before then.
	 */
	private List<PalettePlan> _plans;
	
	/**
	 * Shared by the first load and every retry or auth-driven reload, so each success overwrites
	 * _plans and the prices.
	 */
	private final PaletteApi.OnCompleteListener<List<PalettePlan>> onPlansFetchComplete = new PaletteApi.OnCompleteListener<List<PalettePlan>>() {
		@Override
		public void onSuccess(List<PalettePlan> plans) {
			_plans = plans;
			boolean showTrialAvailability = false;
			// Each plan sets the price on the checkbox for its interval. The flag turns true once
			// any plan offers a trial and then stays true. For example, monthly without a trial
			// followed by yearly with one hits continue first and then sets the flag, so the trial
			// checkout text is shown. An empty list leaves the prices unchanged and shows the
			// no-trial text.
			for (PalettePlan plan: plans) {
				if(plan.interval == PalettePlan.Interval.MONTHLY) {
					checkMonthly.setPrice(plan.getPriceString());
				}else if(plan.interval == PalettePlan.Interval.YEARLY) {
					checkYearly.setPrice(plan.getPriceString());
				}
				if(!showTrialAvailability && !plan.trialAvailable)
					continue;
				showTrialAvailability = true;
			}
			_btnCheckout.setText(showTrialAvailability?R.string.btn_checkout_trial:R.string.btn_checkout_no_trial);
			stopUiLoading();
		}
		
		@Override
		public void onFailure(PaletteApiError error) {
			// Only a network error gets its own message; every other error code shows the generic
			// one.
			if(error.code.equals(PaletteApiError.Code.NETWORK_ERROR)){
				showLoadError(R.string.network_error_message);
			}else{
				showLoadError(R.string.something_went_wrong);
			}
		}
	};
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_choose_subscription);
		initViews();
		loadPlanData();
		// Runs after initViews has installed the listeners, so the yearly listener fires and
		// enables the checkout button that initViews disabled.
		checkYearly.setChecked(true);
	}
	
	private void initViews(){
		_btnCheckout = findViewById(R.id.btnCheckout);
		_btnLoading = findViewById(R.id.aniLoading);
		_lytContainer = findViewById(R.id.lytContainer);
		_viewProgress = findViewById(R.id.progress);
		_lytLoadError = findViewById(R.id.lytLoadError);
		_lblLoadErrorMessage = findViewById(R.id.lblLoadErrorMessage);
		_btnLoadRetry = findViewById(R.id.btnRetry);
		
		checkMonthly = findViewById(R.id.radio_pantone_monthly);
		checkYearly = findViewById(R.id.radio_pantone_yearly);
		
		
		// Starts disabled; the checkbox listeners enable it only while one of the plans is
		// checked.
		_btnCheckout.setEnabled(false);
		checkMonthly.setOnCheckedChangeListener(new PlanCheckbox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(PlanCheckbox checkbox, boolean isChecked) {
				// Checking one plan unchecks the other, so at most one plan is checked. The
				// re-check of both states afterwards covers unchecking, which leaves neither
				// checked and disables checkout.
				if(isChecked && checkYearly.isChecked()) {
					checkYearly.setChecked(false);
				}
				if(checkMonthly.isChecked() || checkYearly.isChecked()){
					if(!_btnCheckout.isEnabled())
						_btnCheckout.setEnabled(true);
				}else{
					_btnCheckout.setEnabled(false);
				}
			}
		});
		
		checkYearly.setOnCheckedChangeListener(new PlanCheckbox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(PlanCheckbox checkbox, boolean isChecked) {
				if(isChecked && checkMonthly.isChecked()) {
					checkMonthly.setChecked(false);
				}
				if(checkMonthly.isChecked() || checkYearly.isChecked()){
					if(!_btnCheckout.isEnabled())
						_btnCheckout.setEnabled(true);
				}else{
					_btnCheckout.setEnabled(false);
				}
			}
		});
		
		_btnLoadRetry.setOnClickListener(onRetryButtonClick);
		setTitle(R.string.choose_your_subscription);
		initInfoText();
		initPantoneDescText();
	}
	
	private final View.OnClickListener onRetryButtonClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			loadPlanData();
		}
	};
	
	
	private void loadPlanData(){
		// Users who already have the permission need no plan, so the screen closes before any
		// request is made.
		if(PaletteApi.get(this).hasPantonePermission()){
			finish();
			return;
		}
		showUiLoading();
		// Signed-in users get their own plan list from getUserPlans, while others get the general
		// list. Both use the lower-cased default-locale country code, such as "de" for a German
		// locale.
		if(PaletteApi.get(this).isSignedIn()) {
			PaletteApi.get(this).getUserPlans(PalettePlan.ProductCode.PANTONE, Locale.getDefault().getCountry().toLowerCase(), onPlansFetchComplete);
		}else {
			PaletteApi.get(this).getPlans(PalettePlan.ProductCode.PANTONE, Locale.getDefault().getCountry().toLowerCase(), onPlansFetchComplete);
		}
		
		// Notes are set on every load, independent of whether the fetch succeeds.
		checkMonthly.setNote(R.string.pantone_month_note);
		checkYearly.setNote(R.string.pantone_year_note);
		
	}
	
	private void showUiLoading(){
		_lytContainer.setVisibility(View.INVISIBLE);
		_lytLoadError.setVisibility(View.INVISIBLE);
		_lytLoadError.setVisibility(View.INVISIBLE);
		_viewProgress.setVisibility(View.VISIBLE);
	}
	
	private void stopUiLoading(){
		_lytContainer.setVisibility(View.VISIBLE);
		_lytLoadError.setVisibility(View.INVISIBLE);
		_viewProgress.setVisibility(View.GONE);
	}
	
	private void showLoadError(String errorMessage){
		_lytContainer.setVisibility(View.INVISIBLE);
		_viewProgress.setVisibility(View.GONE);
		_lytLoadError.setVisibility(View.VISIBLE);
		_lblLoadErrorMessage.setText(errorMessage);
	}
	
	private void showLoadError(int strRes){
		_lytContainer.setVisibility(View.INVISIBLE);
		_viewProgress.setVisibility(View.GONE);
		_lytLoadError.setVisibility(View.VISIBLE);
		_lblLoadErrorMessage.setText(strRes);
	}
	
	private void showButtonLoading(){
		_btnLoading.setProgress(0f);
		_btnLoading.playAnimation();
		_btnLoading.setVisibility(View.VISIBLE);
		_btnCheckout.setVisibility(View.INVISIBLE);
	}
	
	private void stopButtonLoading(){
		_btnLoading.setVisibility(View.INVISIBLE);
		_btnCheckout.setVisibility(View.VISIBLE);
	}
	
	private void initInfoText(){
		String info = getString(R.string.choose_subscription_info);
		TextView lblSubInfo = findViewById(R.id.lblSubInfo);
		lblSubInfo.setText(TextUtils.highlight(info, true));
	}
	
	private void initPantoneDescText(){
		String info = getString(R.string.choose_subscription_pantone_info);
		TextView lblPantoneInfo = findViewById(R.id.lblPantoneInfo);
		lblPantoneInfo.setText(TextUtils.highlight(info, true));
	}
	
	/**
	 * Returns the first loaded plan whose interval matches the checked box, or null when plans are
	 * not loaded or none match.
	 */
	private PalettePlan getSelectedPlan(){
		if(_plans == null)
			return null;
		boolean selectMonthly = checkMonthly.isChecked();
		boolean selectYearly = checkYearly.isChecked();
		for (PalettePlan plan: _plans){
			if(selectMonthly && plan.interval == PalettePlan.Interval.MONTHLY)
				return plan;
			if(selectYearly && plan.interval == PalettePlan.Interval.YEARLY)
				return plan;
		}
		return null;
	}
	
	public void onCheckoutClick(View view) {
		PalettePlan plCode = getSelectedPlan();
		if(plCode == null) return;
		// Passes the chosen plan's code to the subscription authentication page.
		showAuthenticationDialog(AuthenticationPager.AuthenticationPage.Subscription, plCode.planCode);
	}
	
	public void onContinueFreeClick(View view) {
		finish();
	}
	
	public void onTermsClick(View view) {
		if(_termsAndConditionsDialog == null){
			_termsAndConditionsDialog = new TermsAndConditionsDialog(this);
		}
		_termsAndConditionsDialog.show();
	}
	
	@Override
	protected void onAuthStateChange() {
		super.onAuthStateChange();
		// Signing in or out changes which plan request loadPlanData makes, and may grant the
		// permission that closes the screen.
		loadPlanData();
	}
	
	@Override
	protected void onSubscriptionStateChange() {
		super.onSubscriptionStateChange();
		if(PaletteApi.get(this).hasPantonePermission()){
			finish();
		}
	}
}
