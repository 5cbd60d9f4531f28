/*
 * Shows the image resource named by EXTRA_IMG_ID with Glide. Once it has loaded, the image view's
 * background is set to the EXTRA_COLOR color, which shows through any transparent areas. Without
 * the image extra the view is left empty.
 */
package com.belrovan.cube.ui.activity.colordata;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrovan.cube.R;
import com.belrovan.cube.ui.activity.BaseActivity;

@Deprecated
public final class VisualiseActivity extends BaseActivity {

    public static final String EXTRA_IMG_ID = "extraImgId";
    public static final String EXTRA_COLOR = "extraColor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_visualise);

        if (getIntent().hasExtra(EXTRA_IMG_ID)) {
            final ImageView img = (ImageView) findViewById(R.id.img);
            int imgId = getIntent().getIntExtra(EXTRA_IMG_ID, 0);
            // A missing color defaults to 0, which is fully transparent.
            final int color = getIntent().getIntExtra(EXTRA_COLOR, 0);

            Glide
                    .with(this)
                    .load(imgId)
                    .listener(new RequestListener<Integer, GlideDrawable>() {
                        @Override
                        public boolean onException(final Exception e, final Integer model, final Target<GlideDrawable> target, final boolean isFirstResource) {
                            // Returning false lets Glide go on with its normal handling; the ready
                            // callback does the same after setting the background.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final GlideDrawable resource, final Integer model, final Target<GlideDrawable> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
                            img.setBackgroundColor(color);
                            return false;
                        }
                    })
                    .into(img);
        }
    }

}
