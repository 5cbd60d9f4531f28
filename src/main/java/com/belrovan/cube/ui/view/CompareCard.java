/*
 * Card that shows two swatch colors side by side and a match card for the same pair, all inflated
 * from one layout. setComparePair fills all three views, and click listeners are routed to the
 * inner card instead of this frame.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import com.belrovan.cube.R;
import com.belrovan.cube.data.ComparePair;

public final class CompareCard extends FrameLayout {
    private CardView _card;
    private View _color1;
    private View _color2;
    private MatchPercentCard _cardMatch;

    public CompareCard(Context ctx) {
        super(ctx);
        init();
    }
    public CompareCard(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }


    private void init() {
        // Inflates the layout into this frame, so the child views below are found on it.
        LayoutInflater.from(getContext()).inflate(R.layout.card_compare, this, true);

        // Link elements
        _card = findViewById(R.id.card);
        _color1 = findViewById(R.id.color1);
        _color2 = findViewById(R.id.color2);
        _cardMatch = findViewById(R.id.cardMatch);
    }


    public final void setComparePair(ComparePair pair) {
        _color1.setBackgroundColor(pair.swatch1.sRgb());
        _color2.setBackgroundColor(pair.swatch2.sRgb());
        // The match card receives the whole pair, with false as its second argument.
        _cardMatch.setPair(pair, false);
    }


    /**
     * Clicks are attached to the inner card instead of this frame, so only taps within the card's
     * area trigger the listener.
     */
    @Override public final void setOnClickListener(OnClickListener listener) {
        _card.setOnClickListener(listener);
    }
}
