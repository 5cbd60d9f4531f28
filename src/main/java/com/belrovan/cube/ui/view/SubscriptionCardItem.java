/*
 * Card row with a title, an optional subtitle, an arrow, a divider and a hidden tag pill. The
 * constructor reads title and divider settings from XML attributes. Callers then fill in the
 * subtitle, tag text and colours through the public setters and fields.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.belrovan.cube.R;

public class SubscriptionCardItem extends FrameLayout {

    private final TextView _lblTitle;
    private final TextView _lblSubtitle;
    private final View _div;
    public final ArrowView arrow;
    public TagView tagView;
    public TextView tagTextView;

    public SubscriptionCardItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        LayoutInflater.from(getContext()).inflate(R.layout.subscription_card_item, this, true);

        _lblTitle = findViewById(R.id.lblTitle);
        _lblSubtitle = findViewById(R.id.lblSubtitle);
        arrow = findViewById(R.id.arrow);
        _div = findViewById(R.id.div);

        // Title and divider colour are applied only when given, while divider visibility defaults
        // to visible. The array is recycled once read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SubscriptionCardItem);

        if (ta.hasValue(R.styleable.SubscriptionCardItem_subscriptionTitle)) {
            _lblTitle.setText(ta.getString(R.styleable.SubscriptionCardItem_subscriptionTitle));
        }
        if (ta.hasValue(R.styleable.SubscriptionCardItem_subscriptionDividerColor)) {
            setDividerColor(ta.getColor(R.styleable.SubscriptionCardItem_subscriptionDividerColor, 0));
        }
        _div.setVisibility(ta.getBoolean(R.styleable.SubscriptionCardItem_subscriptionDividerVisible, true) ? View.VISIBLE : View.GONE);

        ta.recycle();
        initTagView();
    }

    /**
     * The tag starts hidden, with a default fill, inside the lytTag slot. tagTextView is looked up
     * by the same id TagView itself uses, so text set through either reaches the same view.
     */
    private void initTagView(){
        final FrameLayout tagViewLayout = findViewById(R.id.lytTag);
        tagView = new TagView(getContext());
        tagView.setVisibility(GONE);
        tagTextView = tagView.findViewById(R.id.tv_tagText);
        setTagViewColor(R.color.palette_pro_green);
        tagViewLayout.addView(tagView);
    }

    /**
     * Takes a colour resource id, not a colour value as setDividerColor does.
     */
    public void setTagViewColor(int colorRes){
        tagView.setFill(getResources().getColor(colorRes));
    }

    public final void setSubtitle(String subtitle) {
        _lblSubtitle.setText(subtitle);
        // A null or empty subtitle hides the label so it takes no space; any other text shows it
        // again.
        if (subtitle == null || subtitle.isEmpty()) {
            _lblSubtitle.setVisibility(GONE);
        } else {
            _lblSubtitle.setVisibility(VISIBLE);
        }
    }

    public final void setDividerColor(@ColorInt int color) {
        _div.setBackgroundColor(color);
    }
}
