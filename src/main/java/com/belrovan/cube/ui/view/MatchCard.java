/*
 * Card that displays one official swatch. Its color becomes the card background, and it shows the
 * display title, the subtitle and the collection name. Clicks go to the inner card.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belrovan.cube.R;
import com.belrovan.cube.data.swatch.OfficialSwatch;

public final class MatchCard extends FrameLayout {

    private final CardView _card;
    private final TextView _lblName;
    private final TextView _lblCode;
    private final TextView _lblCollection;

    public MatchCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.card_match, this, true);
        _card = findViewById(R.id.card);
        _lblName = findViewById(R.id.lblName);
        _lblCode = findViewById(R.id.lblCode);
        _lblCollection = findViewById(R.id.lblCollection);
    }

    /**
     * The swatch must not be null. Each call replaces all four values.
     */
    public final void setMatch(final OfficialSwatch swatch) {
        _card.setCardBackgroundColor(swatch.sRgb());
        _lblName.setText(swatch.displayTitle());
        _lblCode.setText(swatch.displaySubtitle());
        _lblCollection.setText(swatch.collectionName);
    }

    @Override
    public final void setOnClickListener(View.OnClickListener listener) {
        _card.setOnClickListener(listener);
    }
}
