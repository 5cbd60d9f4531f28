/*
 * Adapter base for pagers whose page key is the page view itself: destroyItem removes that view,
 * and isViewFromObject matches by identity. Both are final, so subclasses must return the view
 * from instantiateItem.
 */
package com.belrovan.cube.ui.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class BasePagerAdapter extends PagerAdapter {

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
