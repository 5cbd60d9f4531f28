/*
 * A clickable drawer row that inflates item_drawer and takes its icon and label from the standard
 * android:src and android:text attributes. The class is not final; DrawerItemWithAlert extends it.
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

public class DrawerItem extends FrameLayout {
    private final ImageView _img;
    private final TextView _lblName;

    public DrawerItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.item_drawer, this, true);

        _img = findViewById(R.id.img);
        _lblName = findViewById(R.id.lblName);

        // Indices 0 and 1 follow this array's order, src then text; the icon is set by resource
        // id, so src must name a resource.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src, android.R.attr.text });
        if (a.hasValue(0))
        { _img.setImageResource(a.getResourceId(0, 0)); }
        if (a.hasValue(1))
        { _lblName.setText(a.getString(1)); }
        a.recycle();
    }
}
