/*
 * Clickable card row with an image, a title and a subtitle from an inflated layout. The image and
 * title are set from XML attributes only when present. The subtitle is set at runtime and hidden
 * when blank.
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

public final class CardItem extends FrameLayout {

	private final TextView _lblTitle;
	private final TextView _lblSubtitle;
	private final ImageView _img;

	public CardItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Lets the whole card receive clicks and pressed state, not just its children.
		setClickable(true);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.item_card, this, true);

		_lblTitle = findViewById(R.id.lblTitle);
		_lblSubtitle = findViewById(R.id.lblSubtitle);
		_img = findViewById(R.id.img);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CardItem);
		if (ta.hasValue(R.styleable.CardItem_cardImage)) {
			_img.setImageResource(ta.getResourceId(R.styleable.CardItem_cardImage, 0));
		}

		if (ta.hasValue(R.styleable.CardItem_cardTitle)) {
			_lblTitle.setText(ta.getString(R.styleable.CardItem_cardTitle));
		}

		ta.recycle();
	}

	public final void setSubtitle(String text) {
		_lblSubtitle.setText(text);
		// Uses GONE rather than INVISIBLE, so an empty subtitle takes no space and the title sits
		// alone.
		_lblSubtitle.setVisibility(text != null && !text.isEmpty() ? VISIBLE : GONE);
	}

}
