/*
 * Clickable card row with an image, a title and a subtitle, plus a TagView child that callers can
 * recolor. The constructor inflates the layout and applies cardImage and cardTitle when they are
 * given in XML. setSubtitle and setTagViewColor adjust the card afterwards.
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

public class CardItemWithTag extends FrameLayout {

	private final TextView _lblTitle;
	private final TextView _lblSubtitle;
	private final ImageView _img;
	/**
	 * Public and non-final, so outside code can reach the tag directly or replace this reference.
	 */
	public TagView tagView;

	public CardItemWithTag(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.item_card_with_tag, this, true);

		_lblTitle = findViewById(R.id.lblTitle);
		_lblSubtitle = findViewById(R.id.lblSubtitle);
		_img = findViewById(R.id.img);
		tagView = findViewById(R.id.tagView);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CardItemWithTag);
		if (ta.hasValue(R.styleable.CardItemWithTag_cardImage)) {
			_img.setImageResource(ta.getResourceId(R.styleable.CardItemWithTag_cardImage, 0));
		}

		if (ta.hasValue(R.styleable.CardItemWithTag_cardTitle)) {
			_lblTitle.setText(ta.getString(R.styleable.CardItemWithTag_cardTitle));
		}

		ta.recycle();
	}

	public final void setSubtitle(String text) {
		_lblSubtitle.setText(text);
		// Null or empty text collapses the subtitle with GONE so it takes no space.
		_lblSubtitle.setVisibility(text != null && !text.isEmpty() ? VISIBLE : GONE);
	}

	public void setTagViewColor(int colourId) {
		// Takes a color resource id, not a color value; the id is resolved to a color before being
		// passed to TagView.setFill.
		tagView.setFill(getResources().getColor(colourId));
	}

}
