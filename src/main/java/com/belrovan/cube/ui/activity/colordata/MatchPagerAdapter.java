/*
 * Pages through official swatch matches for a reference swatch, one card per page. Each page shows
 * a star rating computed from the Lab pair, plus left and right arrows where neighbouring pages
 * exist. Before setMatches supplies a list, the count is 1 and that one page is inflated empty.
 * setMatches stores the list and animation flags and calls notifyDataSetChanged. Because
 * getItemPosition returns POSITION_NONE, the pager rebuilds every page from the new list. Tapping
 * a card passes that card's match to the listener.
 */
package com.belrovan.cube.ui.activity.colordata;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrovan.cube.R;
import com.belrovan.cube.data.ComparePair;
import com.belrovan.cube.data.swatch.OfficialSwatch;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.ui.view.BasePagerAdapter;
import com.belrovan.cube.ui.view.MatchCard;
import com.belrovan.cube.util.UIUtils;

import java.util.List;

public final class MatchPagerAdapter extends BasePagerAdapter {

    public interface OnMatchClickListener {
        void onMatchClick(OfficialSwatch match);
    }

    /**
     * Step between the fills of successive stars.
     */
    private static final int ANI_DELAY = 75;
    /**
     * Extra wait before the first star when setMatches asked for it. With it on, three stars fill
     * at 400, 475 and 550.
     */
    private static final int SHOW_STARS_DELAY = 400;

    private List<? extends OfficialSwatch> _matches;
    private boolean _showStarsDelay = false;
    private boolean _animateViews = false;

    private OnMatchClickListener _listener;
    private final Swatch _swatch;

    public MatchPagerAdapter(final Swatch swatch, final OnMatchClickListener listener) {
        _swatch = swatch;
        _listener = listener;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View v = createMatchView(container, position);
        container.addView(v);
        return v;
    }

    private View createMatchView(final ViewGroup container, final int position) {
        // Inflated without a parent; instantiateItem adds it to the container.
        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.page_match, null, false);

        // With no list yet the page stays an empty placeholder.
        if (_matches != null) {
            final OfficialSwatch match = _matches.get(position);
            final int stars = new ComparePair(_swatch.lab, match.lab).stars();

            MatchCard matchCard = (MatchCard) v.findViewById(R.id.matchView);
            final ViewGroup layStars = (ViewGroup) v.findViewById(R.id.layStars);
            final View imgLeft = v.findViewById(R.id.imgLeft);
            final View imgRight = v.findViewById(R.id.imgRight);

            matchCard.setMatch(match);
            matchCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (_listener != null) {
                        _listener.onMatchClick(match);
                    }
                }
            });

            showViews(stars, matchCard, layStars, imgLeft, imgRight, position);
        }

        return v;
    }

    private void showViews(final int stars, final View matchCard, final ViewGroup layStars, final View imgLeft, final View imgRight, final int position) {
        showView(matchCard);
        showView(layStars);

        // Every star starts as a border, and only the first stars children are filled later. A
        // star count above the child count is ignored.
        for (int i = 0; i < layStars.getChildCount(); i++) {
            final ImageView imgStar = (ImageView) layStars.getChildAt(i);
            imgStar.setImageResource(R.drawable.ic_star_border);

            if (i < stars) {
                imgStar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imgStar.setImageResource(R.drawable.ic_star_filled);
                        UIUtils.animate(imgStar, R.anim.star);
                    }
                }, (_showStarsDelay ? SHOW_STARS_DELAY : 0) + i * ANI_DELAY);
            }
        }

        // Left arrow on all but the first page, right arrow on all but the last. With three
        // matches, page 0 gets only the right arrow and page 2 only the left.
        if (position > 0) {
            showView(imgLeft);
        }
        if (position < _matches.size() - 1) {
            showView(imgRight);
        }
    }

    private void showView(View v) {
        if (_animateViews) {
            UIUtils.animateIn(v, R.anim.match_in);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        // A null list still yields one placeholder page, while an empty list yields none.
        return _matches != null ? _matches.size() : 1;
    }

    public void setMatches(List<? extends OfficialSwatch> matches, boolean showStarsDelay, boolean animateViews) {
        _matches = matches;
        _showStarsDelay = showStarsDelay;
        _animateViews = animateViews;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(final Object object) {
        return POSITION_NONE;
    }

}
