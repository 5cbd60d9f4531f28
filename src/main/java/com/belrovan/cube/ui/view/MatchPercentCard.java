/*
 * Card that shows a pair's distance as a number with one decimal. The value is either set at once
 * or counted up or down from the last animated value over ANI_DUR milliseconds.
 */
package com.belrovan.cube.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belrovan.cube.R;
import com.belrovan.cube.data.ComparePair;

public final class MatchPercentCard extends FrameLayout {

    public final static int ANI_DUR = 750;

    private final CardView _card;
    private final TextView _lblValue;

    /**
     * Last value shown by the animation, starting at 0. The non-animated path does not update it,
     * so the next animation starts from the last animated value.
     */
    private float _aniValue;
    private ValueAnimator _animator;

    public MatchPercentCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.card_match_percent, this, true);
        _card = findViewById(R.id.card);
        _lblValue = findViewById(R.id.lblValue);
    }

    public final void setPair(final ComparePair pair, boolean ani) {
        // Cancelling first keeps an earlier animation from overwriting the label after this call.
        if (_animator != null) _animator.cancel();

        if (ani) {
            _animator = ValueAnimator.ofFloat(_aniValue, (float) pair.distance());
            _animator.setDuration(ANI_DUR);
            _animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    _aniValue = (float) animation.getAnimatedValue();
                    // Formats in the default locale; for example, 3.14159 gives "3.1".
                    _lblValue.setText(String.format("%.1f", _aniValue));
                }
            });
            _animator.start();
        } else {
            _lblValue.setText(String.format("%.1f", pair.distance()));
        }
    }
}
