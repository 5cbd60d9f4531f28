/*
 * Runs a two-step picker: the user first chooses a reference swatch, then a comparison swatch, and
 * the pair opens in SideBySideActivity. Either swatch can come from the captured colors folder,
 * from the collections browser, or from a scanned color delivered to onFetchAdjustedColor. The
 * reference can also come from the last used color. Which step is active is not kept in a field
 * but read from the visibility of the Change button, which enterReferenceSelect hides and
 * enterComparisonSelect shows. Picks from child activities come back through onActivityResult and
 * are routed by request code.
 */
package com.belrovan.cube.ui.activity.comparecolors;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.ComparePair;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.ui.activity.BaseActivity;
import com.belrovan.cube.ui.activity.collections.CollectionActivity;
import com.belrovan.cube.ui.activity.collections.CollectionsActivity;
import com.belrovan.cube.ui.activity.collections.CollectionsAdapter;

public final class CompareColorsSelectActivity extends BaseActivity {
    /**
     * Both child screens return their pick under the same CollectionActivity.RESULT_SWATCH key, so
     * these request codes are what tell a reference pick from a comparison pick.
     */
    private static final int REQUEST_REF_SWATCH = 0;
    private static final int REQUEST_COM_SWATCH = 1;
    /**
     * Bundle key for the reference swatch, written only while the comparison step is showing.
     */
    private static final String STATE_REF_SWATCH = "refSwatch";

    /**
     * Set only by enterComparisonSelect and read when the comparison swatch arrives.
     */
    private Swatch _refSwatch;
    /**
     * Rebuilt from the stored LAB on every updateLastUsed call, and null when no LAB is stored.
     */
    private Swatch _lastUsedSwatch;

    private TextView _lblRefColor;
    private View _viewRefColor;
    private View _layRefOptions;
    private View _layLastUsed;
    private View _viewLastUsedColor;
    private View _btnChange;
    private TextView _lblComColor;
    private View _layComOptions;
    private TextView _lblMessage;

    //
    // Lifecycle Methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_compare_colors_select);
        // initViews must run before updateLastUsed, because updateLastUsed writes to the views it
        // looks up.
        initViews();
        updateLastUsed();
        // a recreated screen goes back to the comparison step with its reference
        Swatch savedRefSwatch = savedInstanceState != null ? (Swatch) savedInstanceState.getSerializable(STATE_REF_SWATCH) : null;
        if (savedRefSwatch != null) {
            enterComparisonSelect(savedRefSwatch);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // In the reference step _refSwatch can still hold the swatch chosen before Change was
        // pressed, since enterReferenceSelect does not clear it; saving it then would bring the
        // screen back in the wrong step.
        if (!isReferenceSelect()) {
            outState.putSerializable(STATE_REF_SWATCH, this._refSwatch);
        }
    }

    //
    // Methods
    //

    private void initViews() {
        // Find the Views
        this._lblRefColor = findViewById(R.id.lblRefColor);
        this._viewRefColor = findViewById(R.id.viewRefColor);
        this._layRefOptions = findViewById(R.id.layRefOptions);
        this._layLastUsed = findViewById(R.id.layLastUsed);
        this._viewLastUsedColor = findViewById(R.id.viewLastUsedColor);
        this._btnChange = findViewById(R.id.btnChange);
        this._lblComColor = findViewById(R.id.lblComColor);
        this._layComOptions = findViewById(R.id.layComOptions);
        this._lblMessage = findViewById(R.id.lblMessage);
    }

    /**
     * Loads the drawable with Glide, and once it is ready scales the image matrix so the
     * drawable's width matches the view's width; for example, a 600 px wide view with a 300 px
     * intrinsic width gives a scale of 2.0.
     */
    private void initPicoImage() {
        final ImageView img = (ImageView)findViewById(R.id.imgPico);

        RequestListener<Integer, GlideDrawable> listener = new RequestListener<Integer, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                Matrix m = img.getImageMatrix();
                float scale = (float) img.getWidth() / (float) resource.getIntrinsicWidth();
                // postScale multiplies onto whatever matrix the ImageView already holds, rather
                // than replacing it.
                m.postScale(scale, scale);
                img.setImageMatrix( m );

                // Returning false lets Glide go on to put the resource into the target as usual.
                return false;
            }
            @Override
            public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }
        };

        Glide.with(this).load(R.drawable.cube).listener(listener).into(img);

    }

    /**
     * Syncs the Last Used row with the stored LAB, hiding the row when nothing is stored.
     */
    private void updateLastUsed() {
        // Update the last used color view
        LAB lastUsedCompareColorLAB = SettingsManager.getLastUsedCompareColor(this);

        if (lastUsedCompareColorLAB != null) {
            this._lastUsedSwatch = new UserSwatch(lastUsedCompareColorLAB);
            this._viewLastUsedColor.setBackgroundColor(this._lastUsedSwatch.sRgb());
            this._layLastUsed.setVisibility(View.VISIBLE);
        } else {
            this._lastUsedSwatch = null;
            this._layLastUsed.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding _btnChange here is what makes isReferenceSelect return true.
     */
    private void enterReferenceSelect() {
        this._lblRefColor.setText(R.string.choose_a_reference_color);
        this._viewRefColor.setVisibility(View.GONE);
        this._layRefOptions.setVisibility(View.VISIBLE);
        this._btnChange.setVisibility(View.GONE);
        this._lblComColor.setVisibility(View.GONE);
        this._layComOptions.setVisibility(View.GONE);
        this._lblMessage.setText(R.string.or_scan_in_a_reference_color_now);
    }

    /**
     * Showing _btnChange here switches isReferenceSelect to false, so the next pick or scan fills
     * the comparison slot.
     */
    private void enterComparisonSelect(Swatch refSwatch) {
        this._refSwatch = refSwatch;

        this._lblRefColor.setText(R.string.reference_color);
        this._viewRefColor.setVisibility(View.VISIBLE);
        this._viewRefColor.setBackgroundColor(this._refSwatch.sRgb());
        this._layRefOptions.setVisibility(View.GONE);
        this._btnChange.setVisibility(View.VISIBLE);
        this._lblComColor.setVisibility(View.VISIBLE);
        this._layComOptions.setVisibility(View.VISIBLE);
        this._lblMessage.setText(R.string.or_scan_in_a_comparison_color_now);
    }

    private void startCollectionsActivity(int requestCode) {
        // Opens the browser over both official and user collections in single swatch mode; the
        // request code decides which slot the returned swatch fills.
        CollectionsAdapter.Category allCollectionsCategory = new CollectionsAdapter.Category(getString(R.string.all_collections),
                R.drawable.ic_collections);
        Intent collectionsIntent = new Intent(this, CollectionsActivity.class);
        collectionsIntent.putExtra(CollectionsActivity.EXTRA_CATEGORY, allCollectionsCategory);
        collectionsIntent.putExtra(CollectionsActivity.EXTRA_TYPES, new DataManager.Type[]{
                DataManager.Type.OfficialCollections, DataManager.Type.UserCollections});
        collectionsIntent.putExtra(CollectionsActivity.EXTRA_SINGLE_SWATCH_SELECT_MODE, true);
        startActivityForResult(collectionsIntent, requestCode);
    }

    private void startSideBySideActivity(Swatch refSwatch, Swatch comSwatch) {
        // Update the Last Used Compare Color from the Reference Swatch LAB Color
        SettingsManager.saveLastUsedCompareColor(this, refSwatch.lab);
        updateLastUsed();
        // The pair goes into the recent list before the side by side screen starts, so the landing
        // screen's list includes it when it refreshes.
        SettingsManager.addRecentComparedColors(this, new ComparePair(refSwatch, comSwatch));

        Intent sideBySideIntent = new Intent(this, SideBySideActivity.class);
        sideBySideIntent.putExtra(SideBySideActivity.EXTRA_REF_SWATCH, refSwatch);
        sideBySideIntent.putExtra(SideBySideActivity.EXTRA_COM_SWATCH, comSwatch);
        // Started without a result because nothing on this screen depends on how the side by side
        // view ends.
        startContentTransitionActivity(sideBySideIntent);
    }

    private boolean isReferenceSelect() {
        // The step is derived from view state, so anything that changes this button's visibility
        // also changes the step.
        return this._btnChange.getVisibility() != View.VISIBLE;
    }

    //
    // Overrides
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the screen in the step it was already in.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_REF_SWATCH:
                    Swatch refSwatch = (Swatch) data.getSerializableExtra(CollectionActivity.RESULT_SWATCH);
                    enterComparisonSelect(refSwatch);
                    break;
                case REQUEST_COM_SWATCH:
                    // The reference was fixed by the earlier step, so a comparison pick goes
                    // straight to the side by side view.
                    Swatch comSwatch = (Swatch) data.getSerializableExtra(CollectionActivity.RESULT_SWATCH);

                    // Go to Side By Side
                    startSideBySideActivity(this._refSwatch, comSwatch);
                    break;
            }
        }
    }

    @Override
    public void onFetchAdjustedColor(LAB adjustedColorLAB) {
        // A scan fills the reference in the first step; in the second step it becomes the
        // comparison and opens the side by side view.
        Swatch scannedSwatch = new UserSwatch(adjustedColorLAB);

        if (isReferenceSelect()) {
            enterComparisonSelect(scannedSwatch);
        } else {
            startSideBySideActivity(this._refSwatch, scannedSwatch);
        }
    }

    //
    // Event listeners
    //

    /**
     * Called when the user clicks on the last used option.
     */
    public void onLastUsedClick(View view) {
        enterComparisonSelect(this._lastUsedSwatch);
    }

    public void onRefCapturedColorsClick(View view) {
        Intent capturedColorsIntent = new Intent(this, CollectionActivity.class);
        capturedColorsIntent.putExtra(CollectionActivity.EXTRA_FOLDER,
                DataManager.getCapturedColorsFolder(this));
        capturedColorsIntent.putExtra(CollectionActivity.EXTRA_SINGLE_SWATCH_SELECT_MODE, true);
        startActivityForResult(capturedColorsIntent, REQUEST_REF_SWATCH);
    }

    public void onRefCollectionsClick(View view) {
        startCollectionsActivity(REQUEST_REF_SWATCH);
    }

    public void onChangeClick(View view) {
        enterReferenceSelect();
    }

    public void onComCapturedColorsClick(View view) {
        // Same as the reference captured colors flow except for the request code, which routes the
        // result to the comparison slot.
        Intent capturedColorsIntent = new Intent(this, CollectionActivity.class);
        capturedColorsIntent.putExtra(CollectionActivity.EXTRA_FOLDER,
                DataManager.getCapturedColorsFolder(this));
        capturedColorsIntent.putExtra(CollectionActivity.EXTRA_SINGLE_SWATCH_SELECT_MODE, true);
        startActivityForResult(capturedColorsIntent, REQUEST_COM_SWATCH);
    }

    public void onComCollectionsClick(View view) {
        startCollectionsActivity(REQUEST_COM_SWATCH);
    }
}
