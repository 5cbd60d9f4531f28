/*
 * Tile showing one Swatch as a coloured card with its title and a selection mark. Both
 * constructors inflate the same layout through initialize, and setSwatch pushes a swatch's display
 * values onto those views.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.belrovan.cube.R;
import com.belrovan.cube.data.swatch.Swatch;

public final class SwatchView extends FrameLayout {

    public CardView colorView;
    private TextView _lblName;
    private TintImageView _imgSelect;

    public SwatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SwatchView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_swatch, this, true);
        colorView = findViewById(R.id.colorView);
        _lblName = findViewById(R.id.lblName);
        _imgSelect = findViewById(R.id.imgSelect);
    }

    public final void setSwatch(Swatch swatch) {
        // The text colour resource is resolved once and used for both the title and the mark's
        // tint, so the two match. The mark is shown only for a selected swatch.
        int textColor = ContextCompat.getColor(getContext(), swatch.textColorId());
        colorView.setCardBackgroundColor(swatch.sRgb());
        _lblName.setText(swatch.displayTitle());
        _lblName.setTextColor(textColor);

        _imgSelect.setVisibility(swatch.isSelected ? View.VISIBLE : View.GONE);
        _imgSelect.tint(textColor);
    }

}
