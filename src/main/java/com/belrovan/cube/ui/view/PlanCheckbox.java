/*
 * Lays out a selectable plan card with title, price and note labels, and keeps a checked flag that
 * switches the card's background and the colour of all three labels. A click goes from onClick to
 * toggle and then to setChecked. setChecked repaints through updateUi and then notifies one
 * optional listener. Toggling only moves from unchecked to checked, so a checked card stays
 * checked when tapped and can only be unchecked through setChecked(false). XML attributes can
 * preset each label's text and size and the starting checked state.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrovan.cube.R;

/**
 * A component that combines a checkbox functionality with a plan component.
 */
public class PlanCheckbox extends FrameLayout implements Checkable, View.OnClickListener {
    /**
     * Called by setChecked after the new state has been applied, with this card and its new state.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(PlanCheckbox checkBox, boolean checked);
    }

    /**
     * Current checked state; only updateUi writes it, so the flag and the drawn colours always
     * match.
     */
    private boolean _checked;
    /**
     * True while setChecked is notifying the listener, so a setChecked call made from inside the
     * callback returns early instead of recursing.
     */
    private boolean _broadcasting;

    private View _viewBackground;
    private TextView _lblTitle;
    private TextView _lblPrice;
    private TextView _lblNote;

    private OnCheckedChangeListener onCheckedChangeListener;

    /*
     * Constructors
     */

    public PlanCheckbox(Context context) {
        this(context, null);
    }

    public PlanCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate view
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this FrameLayout (third argument true) makes the inflated layout a child of
        // this view, which the findViewById lookups below depend on.
        inflater.inflate(R.layout.checkbox_plan, this, true);

        // Component elements
        _viewBackground = findViewById(R.id.lytPlanCheckbox);
        _lblTitle = findViewById(R.id.lblTitle);
        _lblPrice = findViewById(R.id.lblPrice);
        _lblNote = findViewById(R.id.lblNote);

        // Switch checked status on click
        setOnClickListener(this);

        // Init attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlanCheckbox);

        // Each attribute is applied only when present; otherwise a label keeps the text and size
        // set in the layout.
        if (a.hasValue(R.styleable.PlanCheckbox_title)) {
            setTitle(a.getString(R.styleable.PlanCheckbox_title));
        }
        if (a.hasValue(R.styleable.PlanCheckbox_titleTextSize)) {
            // getDimensionPixelSize has already converted dp or sp to pixels, so the size is
            // passed as raw pixels and is not scaled a second time.
            _lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    a.getDimensionPixelSize(R.styleable.PlanCheckbox_titleTextSize, 0));
        }

        if (a.hasValue(R.styleable.PlanCheckbox_price)) {
            setPrice(a.getString(R.styleable.PlanCheckbox_price));
        }
        if (a.hasValue(R.styleable.PlanCheckbox_priceTextSize)) {
            _lblPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    a.getDimensionPixelSize(R.styleable.PlanCheckbox_priceTextSize, 0));
        }

        if (a.hasValue(R.styleable.PlanCheckbox_note)) {
            setNote(a.getString(R.styleable.PlanCheckbox_note));
        }
        if (a.hasValue(R.styleable.PlanCheckbox_noteTextSize)) {
            _lblNote.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    a.getDimensionPixelSize(R.styleable.PlanCheckbox_noteTextSize, 0));
        }

        // The starting state goes through updateUi directly, so no listener callback fires during
        // construction; without the attribute _checked stays false and the layout's own look is
        // kept.
        if (a.hasValue(R.styleable.PlanCheckbox_checked)) {
            updateUi(a.getBoolean(R.styleable.PlanCheckbox_checked, false));
        }

        // Recycling gives the attribute array back for reuse, so it must not be read after this
        // call.
        a.recycle();
    }

    /*
     * UI
     */

    public final void setTitle(final String title) {
        setText(_lblTitle, title);
    }

    public final void setTitle(final int titleResId) {
        setText(_lblTitle, titleResId);
    }

    public final void setPrice(final String price) {
        setText(_lblPrice, price);
    }

    public final void setPrice(final int priceResId) {
        setText(_lblPrice, priceResId);
    }

    public final void setNote(final String note) {
        setText(_lblNote, note);
    }

    public final void setNote(final int noteResId) {
        setText(_lblNote, noteResId);
    }

    private void setText(final TextView label, final String text) {
        label.setText(text);
    }

    private void setText(final TextView label, final int textResId) {
        label.setText(textResId);
    }

    private void setTextColor(final TextView label, final int color) {
        label.setTextColor(color);
    }

    /*
     * Handle Checked Logic
     */

    @Override
    public void setChecked(final boolean checked) {
        // Setting the current state again does nothing, so the listener only hears real changes.
        if (_checked == checked) {
            return;
        }

        if (_broadcasting) {
            return;
        }

        // The flag is raised before the repaint and the callback and lowered afterwards, so a
        // nested setChecked from the listener stops at the check above.
        _broadcasting = true;
        updateUi(checked);
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, _checked);
        }

        _broadcasting = false;
    }

    /**
     * Stores the state and repaints: when checked, the selected drawable and text_main_3 on all
     * three labels; when unchecked, the unselected drawable and text_main_1.
     */
    private void updateUi(final boolean checked) {
        _checked = checked;
        _viewBackground.setBackground(getResources()
                .getDrawable(checked
                        ? R.drawable.radio_subscription_selected
                        : R.drawable.radio_subscription_unselected));
        setTextColor(_lblTitle, getResources()
                .getColor(
                        checked ?
                                R.color.text_main_3 :
                                R.color.text_main_1));
        setTextColor(_lblPrice, getResources()
                .getColor(
                        checked ?
                                R.color.text_main_3 :
                                R.color.text_main_1));
        setTextColor(_lblNote, getResources()
                .getColor(
                        checked ?
                                R.color.text_main_3 :
                                R.color.text_main_1));
    }

    @Override
    public boolean isChecked() {
        return _checked;
    }

    @Override
    public void toggle() {
        // A checked card returns here, so toggle only ever checks, because !_checked is always
        // true past this point.
        if (_checked) {
            return;
        }

        setChecked(!_checked);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    /*
     * Interface
     */

    @Override
    public void onClick(final View view) {
        // Fires for a tap anywhere on the card; because it goes through toggle, tapping a card
        // that is already checked does nothing.
        toggle();
    }
}
