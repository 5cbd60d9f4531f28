/*
 * Shows the data for one swatch passed in the launching intent: a color block, then RGB, CMYK,
 * LRV, Lab and hex values that can be copied to the clipboard. onCreate reads the swatch and fills
 * the value labels, except CMYK, which arrives later from a background task. It then registers for
 * scroll and global-layout callbacks. The layout callback sizes the color block once so it fills
 * the display minus the data heading, and the scroll callback runs a staggered fade-in of the
 * values the first time the LRV label comes into view. For Pantone official swatches only RGB and
 * hex are filled, and the CMYK, LRV and Lab click handlers return without copying.
 */
package com.belrovan.cube.ui.activity.colordata;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrovan.cube.R;
import com.belrovan.cube.color.CMYK;
import com.belrovan.cube.color.ColorManager;
import com.belrovan.cube.color.RGB;
import com.belrovan.cube.data.swatch.OfficialSwatch;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.task.CMYKTask;
import com.belrovan.cube.task.CallbackTask;
import com.belrovan.cube.ui.activity.BaseActivity;
import com.belrovan.cube.ui.view.UnderlineButton;
import com.belrovan.cube.ui.view.VerticalScrollView;
import com.belrovan.cube.util.AppUtils;
import com.belrovan.cube.util.UIUtils;

public final class ColorActivity extends BaseActivity implements VerticalScrollView.OnScrollListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Step between the start delays passed to UIUtils.animateIn in onScroll. The RGB labels get 0,
     * 75 and 150, CMYK 75 to 300, and Lab 225, 300 and 375.
     */
    private static final int ANALYSE_ANI_DELAY = 75;

    /**
     * Key of the Serializable Swatch extra; onCreate closes the activity at once when it is
     * absent.
     */
    public static final String EXTRA_SWATCH = "extraSwatch";

    private Swatch _swatch;

    /**
     * Filled with the scroll view's hit rect in init, then passed to getLocalVisibleRect in
     * onScroll, which overwrites it on each check.
     */
    private Rect _scrollRect = new Rect();
    /**
     * onGlobalLayout fires on every layout pass and the listener is never removed, so this flag
     * limits the resize to the first pass with a measured heading.
     */
    private boolean _heightSet = false;
    /**
     * Makes the value fade-in run only once per activity instance, however often onScroll fires
     * afterwards.
     */
    private boolean _analyseAnimated = false;

    private VerticalScrollView _scrollView;
    private View _colorView;
    private View _layDataHeading;
    private UnderlineButton _lblData;
    private TextView[] _rgbViews;
    private TextView[] _cmykViews;
    private TextView _lrvView;
    private TextView[] _labViews;
    private TextView _hexView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_color);

        // Returning after finish keeps init from reading a missing swatch and dereferencing null.
        if (!getIntent().hasExtra(EXTRA_SWATCH)) {
            finish();
            return;
        }

        init();
    }

    private void init() {
        // Custom enter transition; finish applies the matching exit animation.
        overridePendingTransition(R.anim.activity_color_in, R.anim.hold);

        _swatch = ((Swatch) getIntent().getSerializableExtra(EXTRA_SWATCH));

        // Must run before initAnalyseView, which writes into the label arrays this fills.
        initViews();
        initAnalyseView();

        _colorView.setBackgroundColor(_swatch.sRgb());

        _scrollView.getHitRect(_scrollRect);
        _scrollView.setOnScrollListener(this);
        // Layout listener whose later calls become no-ops once _heightSet is true.
        _scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void initViews() {
        _scrollView = (VerticalScrollView) findViewById(R.id.scrollView);
        _colorView = findViewById(R.id.colorView);

        _layDataHeading = findViewById(R.id.layDataHeading);
        _lblData = (UnderlineButton) findViewById(R.id.lblData);

        _rgbViews = new TextView[] {
                (TextView) findViewById(R.id.lblRgb1),
                (TextView) findViewById(R.id.lblRgb2),
                (TextView) findViewById(R.id.lblRgb3)
        };

        _cmykViews = new TextView[] {
                (TextView) findViewById(R.id.lblCmyk1),
                (TextView) findViewById(R.id.lblCmyk2),
                (TextView) findViewById(R.id.lblCmyk3),
                (TextView) findViewById(R.id.lblCmyk4)
        };

        _lrvView = (TextView) findViewById(R.id.lblLrv);

        _labViews = new TextView[] {
                (TextView) findViewById(R.id.lblLab1),
                (TextView) findViewById(R.id.lblLab2),
                (TextView) findViewById(R.id.lblLab3)
        };

        _hexView = (TextView) findViewById(R.id.lblHex);
    }

    private void initAnalyseView() {
        // RGB comes from ColorManager rather than straight from the swatch, and the hex label
        // below is built from the same value.
        RGB colorRgb = ColorManager.get(this).getRGB(_swatch);

        _rgbViews[0].setText(String.valueOf(colorRgb.red));
        _rgbViews[1].setText(String.valueOf(colorRgb.green));
        _rgbViews[2].setText(String.valueOf(colorRgb.blue));

        boolean isPantone = _swatch instanceof OfficialSwatch && ((OfficialSwatch) _swatch).isPantone();
        if (!isPantone) {
            loadCmyk();
            // LRV is shown rounded to a whole number, e.g. 47.6 becomes "48". Lab is shown with
            // one decimal in the default locale, e.g. 53.24 becomes "53.2".
            _lrvView.setText(String.valueOf(Math.round(_swatch.lrv())));
            _labViews[0].setText(String.format("%.1f", _swatch.lab.l));
            _labViews[1].setText(String.format("%.1f", _swatch.lab.a));
            _labViews[2].setText(String.format("%.1f", _swatch.lab.b));
        }

        _hexView.setText(colorRgb.toHexString());
    }

    private void loadCmyk() {
        // The result reaches setCmyk through the listener, and only completions reporting task id
        // 0 are applied.
        CMYKTask task = new CMYKTask(this, _swatch);
        task.setOnTaskCompleteListener(new CallbackTask.OnTaskCompleteListener<CMYK>() {
            @Override
            public void onTaskComplete(CMYK result, int taskId) {
                if (taskId == 0) {
                    setCmyk(result);
                }
            }
        });
        task.executeOnThreadPool();
    }

    private void copyToClipboard(String value) {
        AppUtils.copyToClipboard(this, value);
        Toast.makeText(this, getString(R.string.x_copied_to_clipboard, value), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.activity_color_out);
    }

    /**
     * Expects components as fractions and shows them as whole percentages, e.g. c = 0.254 becomes
     * "25%".
     */
    private void setCmyk(CMYK cmyk) {
        _cmykViews[0].setText(Math.round(cmyk.c * 100) + "%");
        _cmykViews[1].setText(Math.round(cmyk.m * 100) + "%");
        _cmykViews[2].setText(Math.round(cmyk.y * 100) + "%");
        _cmykViews[3].setText(Math.round(cmyk.k * 100) + "%");
    }

    @Override
    public void onGlobalLayout() {
        // Waits for a pass where the heading has been measured. With a 1920 display and a 160
        // heading, the block becomes 1760 high.
        if (!_heightSet && _layDataHeading.getHeight() > 0) {
            int resultHeight = getWindowManager().getDefaultDisplay().getHeight() - _layDataHeading.getHeight();
            // Replacing the params with LinearLayout.LayoutParams assumes the color view sits in a
            // LinearLayout.
            _colorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resultHeight));
            _heightSet = true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed(); // This calls finish, where we call the animation
        overridePendingTransition(R.anim.hold, R.anim.activity_color_out);
    }

    // region Click Events

    public final void onDataHeadingClick(final View v) {
        _scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    public final void onRgbClick(final View v) {
        RGB colorRgb = ColorManager.get(this).getRGB(_swatch);
        copyToClipboard(colorRgb.toFormatString());
    }

    public final void onCmykClick(final View v) {
        boolean isPantone = _swatch instanceof OfficialSwatch && ((OfficialSwatch) _swatch).isPantone();
        if (isPantone) {
            return;
        }

        // Copies nothing until ColorManager reports it is cached.
        boolean isColorManagerCached = ColorManager.get(this).isCached();
        if (!isColorManagerCached) {
            return;
        }

        String textToCopy = "";
        // Joins the four labels as "25%, 10%, 0%, 5%"; the empty check skips the separator before
        // the first value.
        for (TextView view : _cmykViews) {
            if (!textToCopy.isEmpty()) {
                textToCopy += ", ";
            }
            textToCopy += view.getText();
        }
        copyToClipboard(textToCopy);
    }

    public final void onLrvClick(final View v) {
        boolean isPantone = _swatch instanceof OfficialSwatch && ((OfficialSwatch) _swatch).isPantone();
        if (isPantone) {
            return;
        }

        copyToClipboard(_lrvView.getText().toString());
    }

    public final void onLabClick(final View v) {
        boolean isPantone = _swatch instanceof OfficialSwatch && ((OfficialSwatch) _swatch).isPantone();
        if (isPantone) {
            return;
        }

        // Copies the formatted Lab values, not the label's one-decimal text.
        copyToClipboard(_swatch.lab.toFormatString());
    }

    public final void onHexClick(final View v) {
        RGB colorRgb = ColorManager.get(this).getRGB(_swatch);
        copyToClipboard(colorRgb.toHexString());
    }

    public final void onAnalyseValueClick(final View v) {
        TextView txtValue = (TextView) v;
        // Labels with no text are not copied.
        if (txtValue.getText().length() > 0) {
            copyToClipboard(txtValue.getText().toString());
        }
    }

    // endregion

    @Override
    public void onScroll(int scrollValue, VerticalScrollView.Direction direction) {
        // getLocalVisibleRect returns true once any part of the LRV label is on screen.
        if (!_analyseAnimated && _lrvView.getLocalVisibleRect(_scrollRect)) {
            _analyseAnimated = true;
            for (int i = 0; i < _rgbViews.length; i++) {
                UIUtils.animateIn(_rgbViews[i], R.anim.fade_in_overshoot, i * ANALYSE_ANI_DELAY);
            }

            for (int i = 0; i < _cmykViews.length; i++) {
                UIUtils.animateIn(_cmykViews[i], R.anim.fade_in_overshoot, (i + 1) * ANALYSE_ANI_DELAY);
            }

            // LRV and hex use fixed delays of 150 and 300 instead of the ANALYSE_ANI_DELAY steps.
            UIUtils.animateIn(_lrvView, R.anim.fade_in_overshoot, 150);

            for (int i = 0; i < _labViews.length; i++) {
                UIUtils.animateIn(_labViews[i], R.anim.fade_in_overshoot, (i + 3) * ANALYSE_ANI_DELAY);
            }

            UIUtils.animateIn(_hexView, R.anim.fade_in_overshoot, 300);
        }
    }

}
