/*
 * Shows a slide-up dialog with a close button and a "find more" button. Each button passes its
 * choice to an optional OnResultListener and then dismisses the dialog. The second button reads
 * "manage" or "upgrade now", depending on whether PaletteApi reports the Pantone permission. The
 * label is set when the dialog is built and checked again on every show.
 */
package com.belrovan.cube.ui.dialog.auth;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrovan.cube.R;
import com.belrovan.cube.paletteApi.PaletteApi;

public class LatestNewsDialog extends Dialog {
	private TextView _findMoreButton;

	private OnResultListener _listener;
	public LatestNewsDialog(Context context) {
		super(context, R.style.AppTheme_Dialog);
		setContentView(R.layout.dialog_latest_news);
		if (getWindow() != null) {
			getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
			getWindow().setDimAmount(.5f);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		View closeButton = findViewById(R.id.btnClose);
		_findMoreButton = findViewById(R.id.latest_new_next_button);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (_listener != null) {
					_listener.onCloseResult();
				}
				dismiss();
			}
		});


		_findMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (_listener != null) {
					_listener.onFindMoreResult();
				}
				dismiss();
			}
		});

		updateSubBasedUi();
	}

	@Override
	public void show() {
		super.show();

		// Checks the permission again on every show, so a change in subscription since
		// construction shows up in the button label.
		updateSubBasedUi();
	}

	public final void setOnResultListener(OnResultListener listener) {
		_listener = listener;
	}

	private void updateSubBasedUi() {
		// Guards against a layout without the button, which would leave findViewById returning
		// null.
		if (_findMoreButton == null) {
			return;
		}

		if (PaletteApi.get(getContext()).hasPantonePermission()) {
			_findMoreButton.setText(R.string.manage);
		} else {
			_findMoreButton.setText(R.string.upgrade_now);
		}
	}

	/**
	 * Callbacks fire before the dialog is dismissed; with no listener set, both buttons only
	 * dismiss.
	 */
	public interface OnResultListener {
		void onCloseResult();
		void onFindMoreResult();
	}
}
