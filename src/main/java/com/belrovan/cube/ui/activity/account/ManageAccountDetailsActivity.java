/*
 * Lets a signed-in user rename their account, enabling the confirm button only while the typed
 * name differs from the cached profile name. Confirming sends a JSON body with the new name
 * through PaletteApi.updateProfile and swaps the button for a Lottie animation. The animation
 * plays an intro and loops frames 0 to 19 while the request runs. On success the loop is released
 * to play to its end before the button returns. On failure the button comes back at once with an
 * error message.
 */
package com.belrovan.cube.ui.activity.account;

import android.animation.Animator;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.paletteApi.PaletteApiError;
import com.belrovan.cube.paletteApi.model.UserProfile;
import com.belrovan.cube.ui.activity.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageAccountDetailsActivity extends BaseActivity {
	private LottieAnimationView _aniLoading;
	private View _btnConfirmChanges;
	private AppCompatEditText _inputName;
	private TextView _lblErrorMessage;
	
	private static int ANI_LOOP_START = 0;
	/**
	 * Frame bounds of the looping part of the loading animation, used by both the intro limit and
	 * the loop.
	 */
	private static int ANI_LOOP_END = 19;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_manage_account_details);
		initViews();
		populateAccountInfo();
	}
	
	private void initViews() {
		_aniLoading = findViewById(R.id.aniBtnLoading);
		_inputName = findViewById(R.id.itemName);
		_lblErrorMessage = findViewById(R.id.lblErrorMessage);
		_btnConfirmChanges = findViewById(R.id.btnConfirmChanges);
		_btnConfirmChanges.setEnabled(false);
		_inputName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(!PaletteApi.get(ManageAccountDetailsActivity.this).isSignedIn())
					return;
				// Compares against the cached profile name, so restoring the original text
				// disables confirm again.
				if(s.toString().equals(PaletteApi.get(ManageAccountDetailsActivity.this).getCachedProfile().name)) {
					_btnConfirmChanges.setEnabled(false);
				}else{
					_btnConfirmChanges.setEnabled(true);
				}
			}
		});
	}
	
	private void populateAccountInfo(){
		UserProfile profile = PaletteApi.get(this).getCachedProfile();
		if(profile == null)
			return;
		// setText fires the watcher, and the following line disables confirm anyway so the loaded
		// name never counts as a change.
		_inputName.setText(profile.name);
		_btnConfirmChanges.setEnabled(false);
	}
	
	private void showMessage(String msg){
		_lblErrorMessage.setText(msg);
	}
	
	private void showMessage(int msgRes){
		_lblErrorMessage.setText(msgRes);
	}
	
	public void onConfirmUpdateAccountDetailsClick(View view){
		showLoading();
		// Clears any earlier error before the new request.
		showMessage("");
		JSONObject updatedData = new JSONObject();
		try {
			updatedData.put("name", _inputName.getText());
			PaletteApi.get(this).updateProfile(updatedData, new PaletteApi.OnCompleteListener<UserProfile>() {
				@Override
				public void onSuccess(UserProfile profile) {
					playEndAnimation();
				}
				
				@Override
				public void onFailure(PaletteApiError error) {
					stopLoading();
					// Re-enabled so the user can retry the same name after a failure.
					_btnConfirmChanges.setEnabled(true);
					if(error.code.equals(PaletteApiError.Code.NETWORK_ERROR)){
						showMessage(R.string.network_error_message);
					}else{
						showMessage(R.string.something_went_wrong);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void showLoading(){
		_btnConfirmChanges.setVisibility(View.INVISIBLE);
		playStartAnimation();
	}
	
	private void stopLoading(){
		_aniLoading.setVisibility(View.INVISIBLE);
		_btnConfirmChanges.setVisibility(View.VISIBLE);
	}
	
	private void playStartAnimation(){
		_aniLoading.setVisibility(View.VISIBLE);
		// The first play stops at the loop end. When it ends, the listener replaces itself and
		// restarts with infinite repeats limited to the loop frames.
		_aniLoading.setMaxFrame(ANI_LOOP_END);
		_aniLoading.addAnimatorListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				_aniLoading.removeAllAnimatorListeners();
				_aniLoading.setRepeatCount(LottieDrawable.INFINITE);
				_aniLoading.setMinAndMaxFrame(ANI_LOOP_START, ANI_LOOP_END);
				_aniLoading.playAnimation();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			
			}
		});
		_aniLoading.playAnimation();
	}
	
	private void playEndAnimation(){
		_aniLoading.setVisibility(View.VISIBLE);
		// Drops the loop-restart listener so finishing does not restart the loop. It then plays
		// once from the current progress to 1, the end of the animation.
		_aniLoading.removeAllAnimatorListeners();
		_aniLoading.pauseAnimation();
		_aniLoading.setRepeatCount(0);
		_aniLoading.setMinAndMaxProgress(_aniLoading.getProgress(), 1f);
		_aniLoading.addAnimatorListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				_aniLoading.removeAllAnimatorListeners();
				stopLoading();
				// The saved name now matches, so confirm stays disabled until the text changes
				// again.
				_btnConfirmChanges.setEnabled(false);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			
			}
		});
		_aniLoading.playAnimation();
	}
}
