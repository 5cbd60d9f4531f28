/*
 * Clickable card row with a title, an optional subtitle and a check icon whose image reflects a
 * boolean flag. The constructor inflates the layout and applies cardLabel and cardChecked from XML
 * when present; callers then set text and state. Nothing in this class flips the state on click:
 * callers call setChecked and read the flag back with isChecked.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrovan.cube.R;

public class CheckedCardItem extends FrameLayout {

	private final TextView _lblTitle;
	private final TextView _lblSubtitle;
	private final ImageView _check;

	/**
	 * Mirrors the icon shown; only setChecked changes it, so the two stay in step.
	 */
	private boolean _isChecked;

	public CheckedCardItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.item_card_checked, this, true);

		_lblTitle = findViewById(R.id.lblTitle);
		_lblSubtitle = findViewById(R.id.lblSubtitle);
		_check = findViewById(R.id.imgCheck);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CheckedCardItem);
		if (ta.hasValue(R.styleable.CheckedCardItem_cardLabel))
			_lblTitle.setText(ta.getString(R.styleable.CheckedCardItem_cardLabel));

		// Without cardChecked in XML, the flag stays false and the icon is left as the layout
		// defines it.
		if (ta.hasValue(R.styleable.CheckedCardItem_cardChecked))
			setChecked(ta.getBoolean(R.styleable.CheckedCardItem_cardChecked, false));

		ta.recycle();
	}

	public final void setTitle(String text) {
		_lblTitle.setText(text);
	}

	public final void setTitle(int id) {
		_lblTitle.setText(id);
	}

	public final void setSubtitle(int id) {
		_lblSubtitle.setText(id);
		// The resource-id overload always shows the subtitle, unlike the String overload, which
		// hides it for null or empty text.
		_lblSubtitle.setVisibility(VISIBLE);
	}

	public final void setSubtitle(String text) {
		_lblSubtitle.setText(text);
		_lblSubtitle.setVisibility(text != null && !text.isEmpty() ? VISIBLE : GONE);
	}

	public final void setChecked(boolean checked) {
		_check.setImageResource(checked ? R.drawable.ic_check_circle_checked : R.drawable.ic_check_circle_unchecked);
		_isChecked = checked;
	}

	public final boolean isChecked() {
		return _isChecked;
	}

}
