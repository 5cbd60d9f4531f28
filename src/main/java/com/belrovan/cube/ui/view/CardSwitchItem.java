/*
 * Card row wrapping a single SwitchCompat, labelled from the standard android:text attribute.
 * Callers drive it through setOn and setListener.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.belrovan.cube.R;

public final class CardSwitchItem extends FrameLayout {

	private final SwitchCompat _toggle;

	public CardSwitchItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_card_switch, this, true);
		_toggle = findViewById(R.id.toggle);

		// A one-entry attribute array, so index 0 below refers to android:text.
		TypedArray ta = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		if (ta.hasValue(0)) {
			_toggle.setText(ta.getString(0));
		}

		ta.recycle();
	}

	public final void setOn(boolean on) {
		// setChecked notifies any registered listener when the state changes, so calling setOn
		// before setListener sets an initial state without firing it.
		_toggle.setChecked(on);
	}

	public final void setListener(CompoundButton.OnCheckedChangeListener listener) {
		_toggle.setOnCheckedChangeListener(listener);
	}

}
