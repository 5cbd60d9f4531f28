/*
 * Shows a three-column grid of the scene images in assets/scenes, each drawn over the EXTRA_COLOR
 * color once loaded. onCreate finishes at once without the color extra. Otherwise it sets up the
 * grid with an adapter over an empty filename array, so the grid starts with no cells. It then
 * lists the scene folder on a background task, swaps in the result and refreshes the adapter.
 * Binding a cell clears its earlier state first, so a reused cell never shows a previous image or
 * color.
 */
package com.belrovan.cube.ui.activity.colordata;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrovan.cube.R;
import com.belrovan.cube.task.CallbackTask;
import com.belrovan.cube.ui.activity.BaseActivity;

@Deprecated
public final class VisualiseSelectActivity extends BaseActivity {

    public static final String EXTRA_COLOR = "extraColor";
    private static final String ASSET_BASE = "file:///android_asset/scenes/";
    public static final String SCENES_DIR = "scenes";

    /**
     * Starts empty rather than null so getItemCount returns 0 before the listing arrives.
     */
    private String[] _assetFilenames = new String[0];
    private int _color;

    private RecyclerView _list;
    private Adapter _adapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_visualise_select);

        if (!getIntent().hasExtra(EXTRA_COLOR)) {
            finish();
            return;
        }

        _color = getIntent().getIntExtra(EXTRA_COLOR, 0);

        initViews();
        loadData();
    }

    private void initViews() {
        _adapter = new Adapter();

        _list = (RecyclerView) findViewById(R.id.list);
        _list.setLayoutManager(new GridLayoutManager(this, 3));
        _list.setAdapter(_adapter);
    }

    private void loadData() {
        CallbackTask<String[]> task = new CallbackTask<String[]>() {
            @Override
            protected String[] doInBackground() throws Exception {
                // AssetManager.list returns names relative to the folder, which is why the adapter
                // prefixes them with ASSET_BASE.
                return getAssets().list(SCENES_DIR);
            }
        };
        task.setOnTaskCompleteListener(new CallbackTask.OnTaskCompleteListener<String[]>() {
            @Override
            public void onTaskComplete(String[] result, int taskId) {
                // Runs when the task completes; the returned array replaces the current one and
                // the grid redraws from it.
                _assetFilenames = result;
                _adapter.notifyDataSetChanged();
            }
        });
        task.executeOnThreadPool();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView img;

        public ViewHolder(final View v) {
            super(v);

            img = (ImageView) v.findViewById(R.id.img);
        }

    }

    private final class Adapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_visualise, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Resets the recycled cell and cancels any Glide request still pending on it, so a
            // late load for an earlier position cannot land in this cell.
            holder.img.setBackgroundColor(Color.TRANSPARENT);
            holder.img.setImageDrawable(null);
            Glide.clear(holder.img);
            Glide
                    .with(VisualiseSelectActivity.this)
                    .load(ASSET_BASE + _assetFilenames[position])
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(final Exception e, final String model, final Target<GlideDrawable> target, final boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final GlideDrawable resource, final String model, final Target<GlideDrawable> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
                            // The color is painted only after the image loads, so cells still
                            // loading stay transparent.
                            holder.img.setBackgroundColor(_color);
                            return false;
                        }
                    })
                    .into(holder.img);
        }

        @Override
        public int getItemCount() {
            return _assetFilenames.length;
        }

    }

}
