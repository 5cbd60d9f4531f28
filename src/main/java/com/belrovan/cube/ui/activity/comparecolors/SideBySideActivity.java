package com.belrovan.cube.ui.activity.comparecolors;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;
import android.transition.Transition;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrovan.cube.R;
import com.belrovan.cube.color.ColorManager;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.color.RGB;
import com.belrovan.cube.data.ComparePair;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.swatch.OfficialSwatch;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.ui.activity.BaseActivity;
import com.belrovan.cube.ui.view.MatchPercentCard;
import com.belrovan.cube.ui.view.UnderlineButton;
import com.belrovan.cube.util.UIUtils;

/**
 * Displays a side by side comparison between two colors with additional information on LAB
 * values, etc.
 */
public final class SideBySideActivity extends BaseActivity implements OnClickListener {
    /**
     * The Swatch extra for the reference color.
     */
    public static final String EXTRA_REF_SWATCH = "extraRefSwatch";

    /**
     * The Swatch extra for the compare color.
     */
    public static final String EXTRA_COM_SWATCH = "extraComSwatch";

    /**
     * A boolean extra to disable rescanning of colors in this view.
     */
    public static final String EXTRA_DISABLE_RESCAN = "extraDisableRescan";

    /**
     * A boolean extra to indicate the use of scan / match titles
     */
    public static final String EXTRA_SCAN_MATCH_TITLES = "extraScanMatchTitles";

    /**
     * A boolean extra to hide the match percent card.
     */
    public static final String EXTRA_HIDE_MATCH_PERCENT = "extraHideMatchPercent";

    //
    // Constants
    //

    /**
     * The amount of time (in ms) to animate the color in.
     */
    public static final int COLOR_ANI_DUR = 250;

    /**
     * The delay (in ms) before the hint animation.
     */
    public static final int HINT_ANI_DELAY = 1000;

    //
    // Properties
    //

    /**
     * The reference swatch for the Side By Side View.
     */
    private Swatch _refSwatch;

    /**
     * The comparison swatch for the side by side view.
     */
    private Swatch _comSwatch;

    /**
     * A flag set to true when the tap instructions have been shown.
     */
    private boolean _hintShown = false;
    /**
     * A flag set to true when the tap instructions were shown and the tap instructions
     * have been hidden.
     */
    private boolean _hintHidden = false;

    //
    // Views
    //

    private View _layHint;
    private View _viewRefCol;
    private TextView _lblRefName;
    private UnderlineButton _lblRef;
    private TextView _lblRefLab;
    private TextView _lblRefLrv;
    private TextView _lblRefRgb;
    private TextView _lblRefHex;

    private View _viewComCol;
    private TextView _lblComName;
    private UnderlineButton _lblCom;
    private TextView _lblComLab;
    private TextView _lblComLrv;
    private TextView _lblComRgb;
    private TextView _lblComHex;

    private MatchPercentCard _cardMatch;

    /**
     * A flag to determine if we should allow rescanning of the comparison color.
     */
    private boolean _disableRescan;

    /**
     * The Value animator to perform the color morph of the comparison color area.
     */
    private ValueAnimator _colorAnimator;

    /**
     * A transitional color for animating in the comparison color. This will be set to the
     * current integer color being translated to another color integer color.
     */
    private int _aniColor;

    //
    // Lifecycle Methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_side_by_side);

        // On API 21 through API 23 use an Explode enter transition
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // The Explode enter transition is used only on API 21 through 23. onBackPressed uses
            // the same range to call finishAfterTransition, so the two checks must change
            // together.
            final Transition transition = new Explode();
            getWindow().setEnterTransition(transition);
        }

        initViews();

        // Potentially scan / match titles
        boolean scanMatchTitles = getIntent().getBooleanExtra(EXTRA_SCAN_MATCH_TITLES, false);
        if (scanMatchTitles) {
            this._lblRef.setText(getString(R.string.scan));
            this._lblCom.setText(getString(R.string.match));
        }

        // Fetch extras, add main layout listener and show instructions
        boolean hideMatchPercent = getIntent().getBooleanExtra(EXTRA_HIDE_MATCH_PERCENT, false);
        if (hideMatchPercent) {
            this._cardMatch.setVisibility(View.GONE);
        }
        // Both swatch extras are required. setReferenceColor and setComparisonColor dereference
        // them right away, so a missing extra throws here.
        setReferenceColor((Swatch) getIntent().getSerializableExtra(EXTRA_REF_SWATCH));
        // The reference must be set first, because setComparisonColor computes the match percent
        // from both swatches. With no animation, this call also seeds _aniColor, which later
        // morphs start from.
        setComparisonColor((Swatch) getIntent().getSerializableExtra(EXTRA_COM_SWATCH), false);
        this._disableRescan = getIntent().getBooleanExtra(EXTRA_DISABLE_RESCAN, false);
        // A tap anywhere on the main layout only hides the hint; see onClick.
        findViewById(R.id.layMain).setOnClickListener(this);
        // The hint is shown only when rescanning is allowed, since it points the user to a rescan.
        if (!this._disableRescan)
            showHint();
    }

    //
    // Methods
    //

    /**
     * Initializes the views.
     */
    private void initViews() {
        this._layHint = findViewById(R.id.layHint);
        this._viewRefCol = findViewById(R.id.viewRefCol);
        this._lblRefName = (TextView) findViewById(R.id.lblRefName);
        this._lblRef = (UnderlineButton) findViewById(R.id.lblRef);
        this._lblRefLab = (TextView) findViewById(R.id.lblRefLab);
        this._lblRefLrv = (TextView) findViewById(R.id.lblRefLrv);
        this._lblRefRgb = (TextView) findViewById(R.id.lblRefRgb);
        this._lblRefHex = (TextView) findViewById(R.id.lblRefHex);
        this._viewComCol = findViewById(R.id.viewComCol);
        this._lblComName = (TextView) findViewById(R.id.lblComName);
        this._lblCom = (UnderlineButton) findViewById(R.id.lblCom);
        this._lblComLab = (TextView) findViewById(R.id.lblComLab);
        this._lblComLrv = (TextView) findViewById(R.id.lblComLrv);
        this._lblComRgb = (TextView) findViewById(R.id.lblComRgb);
        this._lblComHex = (TextView) findViewById(R.id.lblComHex);
        this._cardMatch = (MatchPercentCard) findViewById(R.id.cardMatch);
    }

    private void updateMatchPercent() {
        ComparePair matchPair = new ComparePair(this._refSwatch, this._comSwatch);
        this._cardMatch.setPair(matchPair, true);
    }

    /**
     * Updates the color of the comparison view, optionally with a flowing animation.
     */
    private void updateComparisonColor(boolean animate) {
        // If we are not animating the color set it
        if (!animate) {
            // _aniColor always holds the color currently shown, so the next animated change starts
            // from what is on screen.
            this._aniColor = this._comSwatch.sRgb();
            this._viewComCol.setBackgroundColor(this._aniColor);
            return;
        }

        // Cancel the color animator if it is running
        if (this._colorAnimator != null)
            this._colorAnimator.cancel();

        // Animate the color change with a fast animation.
        this._colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), this._aniColor,
                this._comSwatch.sRgb());
        this._colorAnimator.setDuration(COLOR_ANI_DUR);
        // Each frame writes back to _aniColor. If a morph is cancelled by a quick rescan, it stops
        // at the blend on screen, and the new 250 ms morph continues from that color without a
        // jump.
        this._colorAnimator.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _aniColor = (int) animation.getAnimatedValue();
                _viewComCol.setBackgroundColor(_aniColor);
            }
        });
        this._colorAnimator.start();
    }

    /**
     * Shows the Side By Side hint to the user.
     */
    private void showHint() {
        // _hintShown is set only when the delayed animation actually starts, 1000 ms later. Taps
        // before that cannot hide a hint that has not appeared yet.
        this._layHint.postDelayed(new Runnable() {
            public void run() {
                _hintShown = true;
                UIUtils.animateIn(_layHint, R.anim.hint_in);
            }
        }, HINT_ANI_DELAY);
    }

    /**
     * Hides the Side By Side hint to the user.
     */
    private void hideHint() {
        UIUtils.animateOut(this._layHint, R.anim.hint_out);
    }

    /**
     * Sets the reference swatch.
     *
     * @param refSwatch The reference swatch.
     */
    private void setReferenceColor(Swatch refSwatch) {
        // Text colors are picked from the swatch's darkness so that labels stay readable over it.
        this._refSwatch = refSwatch;

        // Determine text color
        boolean isDark = this._refSwatch.isDark();
        int textColor = ContextCompat.getColor(this,
                isDark ? R.color.text_main_2 : R.color.text_main_1);
        int textValuesColor = ContextCompat.getColor(this,
                isDark ? R.color.text_compare_values_dark : R.color.text_compare_values_light);
        this._lblRefName.setTextColor(textValuesColor);
        this._lblRef.setColor(textColor);
        this._lblRefLab.setTextColor(textValuesColor);
        this._lblRefLrv.setTextColor(textValuesColor);
        this._lblRefRgb.setTextColor(textValuesColor);
        this._lblRefHex.setTextColor(textValuesColor);

        // Get color values
        RGB refSwatchRGB = ColorManager.get(this).getRGB(this._refSwatch);
        // Pantone official swatches show blank LAB and LRV fields, while RGB and hex are still
        // shown. LRV is rounded to a whole number, so 45.6 shows as "46".
        boolean isPantoneSwatch = (this._refSwatch instanceof OfficialSwatch) && ((OfficialSwatch) this._refSwatch).isPantone();

        // Set color views
        String displayTitle = this._refSwatch.displayTitle();
        // A null or empty title falls back to the default swatch name.
        this._lblRefName.setText(displayTitle != null && !displayTitle.isEmpty() ? displayTitle
                : getString(R.string.default_swatch_name));
        this._viewRefCol.setBackgroundColor(this._refSwatch.sRgb());
        this._lblRefLab.setText(isPantoneSwatch ? "" : this._refSwatch.lab.toFormatString());
        this._lblRefLrv.setText(isPantoneSwatch ? "" : String.valueOf(Math.round(this._refSwatch.lrv())));
        this._lblRefRgb.setText(refSwatchRGB.toFormatString());
        this._lblRefHex.setText(refSwatchRGB.toHexString());
    }

    /**
     * Sets the comparison swatch.
     *
     * @param comSwatch The comparison swatch.
     * @param animate   True to animate the swatch colors, otherwise false.
     */
    private void setComparisonColor(Swatch comSwatch, boolean animate) {
        // _refSwatch must already be set, because updateMatchPercent pairs it with this swatch.
        this._comSwatch = comSwatch;

        // Determine text color
        boolean isDark = this._comSwatch.isDark();
        int textColor = ContextCompat.getColor(this,
                isDark ? R.color.text_main_2 : R.color.text_main_1);
        int textValuesColor = ContextCompat.getColor(this,
                isDark ? R.color.text_compare_values_dark : R.color.text_compare_values_light);
        this._lblComName.setTextColor(textValuesColor);
        this._lblCom.setColor(textColor);
        this._lblComLab.setTextColor(textValuesColor);
        this._lblComLrv.setTextColor(textValuesColor);
        this._lblComRgb.setTextColor(textValuesColor);
        this._lblComHex.setTextColor(textValuesColor);

        // Get color values
        RGB comSwatchRGB = ColorManager.get(this).getRGB(this._comSwatch);
        boolean isPantoneSwatch = (this._comSwatch instanceof OfficialSwatch) && ((OfficialSwatch) this._comSwatch).isPantone();

        // Set color views
        String displayTitle = this._comSwatch.displayTitle();
        this._lblComName.setText(displayTitle != null && !displayTitle.isEmpty() ? displayTitle
                : getString(R.string.default_swatch_name));
        // The same Pantone rule as the reference: blank LAB and LRV, but RGB and hex still filled
        // in.
        this._lblComLab.setText(isPantoneSwatch ? "" : this._comSwatch.lab.toFormatString());
        this._lblComLrv.setText(isPantoneSwatch ? "" : String.valueOf(Math.round(this._comSwatch.lrv())));
        this._lblComRgb.setText(comSwatchRGB.toFormatString());
        this._lblComHex.setText(comSwatchRGB.toHexString());

        // Update match percent
        updateMatchPercent();

        // Update the comparison view
        updateComparisonColor(animate);
    }

    //
    // Overrides
    //

    @Override
    public void onBackPressed() {
        // On API 21 through API 23 finish with the activity transition
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            finishAfterTransition();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFetchAdjustedColor(LAB adjustedColor) {
        // With rescan disabled, the scan goes to the base handling. Otherwise, only the comparison
        // is replaced, with an animated change. The reference stays, and the new pair is added to
        // the recent list.
        if (this._disableRescan) {
            super.onFetchAdjustedColor(adjustedColor);
        } else {
            // Compare with scanned color
            setComparisonColor(new UserSwatch(adjustedColor), true);

            // Update the recently compared colors list
            SettingsManager.addRecentComparedColors(this,
                    new ComparePair(this._refSwatch, this._comSwatch));
        }
    }

    //
    // Event Listeners
    //

    // A generic listener that hides the Side By Side Hint if present. Otherwise nothing happens.
    @Override
    public void onClick(View v) {
        // The hint is hidden at most once and never shown again. A tap before it appears, or after
        // it has been hidden, does nothing.
        if (this._hintShown && !this._hintHidden) {
            hideHint();
            this._hintHidden = true;
        }
    }
}
