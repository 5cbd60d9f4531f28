/*
 * Extends DrawerItem by building a TagView in code, filling it green, giving it an all-caps label
 * and adding it to the lytTag container in the inflated row. showAlert then only toggles that
 * tag's visibility.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrovan.cube.R;

public class DrawerItemWithAlert extends DrawerItem {

    private TagView alertTag;

    public DrawerItemWithAlert(Context context) {
        // Delegates with null attrs, so DrawerItem finds no icon or text attributes to apply.
        this(context, null);
    }

    public DrawerItemWithAlert(Context context, AttributeSet attrs) {
        super(context, attrs);

        FrameLayout lytTag= findViewById(R.id.lytTag);

        alertTag = new TagView(getContext());
        alertTag.setFill(getResources().getColor(R.color.palette_pro_green));
        TextView tagTextView = alertTag.findViewById(R.id.tv_tagText);
        tagTextView.setAllCaps(true);
        tagTextView.setText(R.string.latest_news_new);

        lytTag.addView(alertTag);
    }

    public void showAlert(boolean show) {
        if(alertTag == null) { return; }
        alertTag.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
