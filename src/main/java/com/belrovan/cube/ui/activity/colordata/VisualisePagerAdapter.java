/*
 * Gives one pager page per scene file under assets/scenes, loading each into a
 * ColorTransitionImageView with Glide. The adapter holds one current color. A page receives it
 * when its image finishes loading, and setColor stores a new color and pushes it to each page
 * already loaded. _views and _isLoaded are indexed by page position and sized from the filename
 * array. Card clicks report the position and the current color.
 */
package com.belrovan.cube.ui.activity.colordata;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrovan.cube.R;
import com.belrovan.cube.ui.view.BasePagerAdapter;
import com.belrovan.cube.ui.view.ColorTransitionImageView;

public final class VisualisePagerAdapter extends BasePagerAdapter {

    /**
     * Prefix that turns a scene filename into an android_asset URL; SCENES_DIR names the same
     * folder relative to the assets root.
     */
    private static final String ASSET_BASE = "file:///android_asset/scenes/";
    public static final String SCENES_DIR = "scenes";

    public interface OnVisualiseClickListener {
        void onVisualiseClick(int position, int color);
    }

    private final String[] _assetFilenames;
    private final ColorTransitionImageView[] _views;
    private final boolean[] _isLoaded;
    private int _color;

    private OnVisualiseClickListener _listener;

    public VisualisePagerAdapter(final String[] assetFilenames, OnVisualiseClickListener listener) {
        _assetFilenames = assetFilenames;
        _listener = listener;
        _views = new ColorTransitionImageView[assetFilenames.length];
        _isLoaded = new boolean[assetFilenames.length];
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int pos) {
        final View view = LayoutInflater.from(container.getContext()).inflate(R.layout.page_visualise, null, false);

        final View imgLeft = view.findViewById(R.id.imgLeft);
        final View imgRight = view.findViewById(R.id.imgRight);
        // Left arrow hidden on the first page and right arrow on the last; INVISIBLE keeps their
        // space in the layout.
        imgLeft.setVisibility(pos > 0 ? View.VISIBLE : View.INVISIBLE);
        imgRight.setVisibility(pos < getCount() - 1 ? View.VISIBLE : View.INVISIBLE);

        View card = view.findViewById(R.id.card);

        final ColorTransitionImageView imgVisualise = (ColorTransitionImageView) view.findViewById(R.id.imgVisualise);
        // A recreated page replaces the stored view for its position, so setColor reaches the
        // newest one.
        _views[pos] = imgVisualise;

        Glide
                .with(container.getContext())
                .load(ASSET_BASE + _assetFilenames[pos])
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(final Exception e, final String model, final Target<GlideDrawable> target, final boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final GlideDrawable resource, final String model, final Target<GlideDrawable> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
                        // Marked before applying the color so later setColor calls include this
                        // page.
                        _isLoaded[pos] = true;

                        // Use the default swipe animation for the first view instantiation
                        imgVisualise.setColor(_color, false);

                        return false;
                    }
                })
                .into(imgVisualise);

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (_listener != null) {
                    _listener.onVisualiseClick(pos, _color);
                }
            }
        });

        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return _assetFilenames.length;
    }

    public void setColor(final int color) {
        _color = color;
        // Only loaded pages are updated, and they get true as the second argument, unlike the
        // false used on first load.
        for (int i = 0; i < _views.length; i++) {
            if (_isLoaded[i]) {
                _views[i].setColor(_color, true);
            }
        }
    }

}
