/*
 * A grid of filter buttons whose selection state lives only in the visibility of each button's
 * first child: VISIBLE means selected, INVISIBLE means not selected. Button i stands for
 * Filters.Type.values()[i], so the children of layColors must follow the enum order. A tap toggles
 * one button, logs an analytics event when the button turns on, and sends the full selected list
 * to the listener. setFilters only updates the markers and notifies no one.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrovan.cube.R;
import com.belrovan.cube.data.Filters;
import com.belrovan.cube.util.FBAnalytics;

import java.util.ArrayList;
import java.util.List;

public final class FilterPickerView extends FrameLayout {
    public interface OnFilterUpdateListener {
        void onFilterUpdate(List<Filters.Type> filters);
    }

    private ViewGroup[] _btns;
    private OnFilterUpdateListener _listenerFilterUpdate;

    public FilterPickerView(Context context) {
        super(context);

        initialize();
    }

    public FilterPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    private void initialize() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_filter_picker, this, true);

        ViewGroup layColors = findViewById(R.id.layColors);
        _btns = new ViewGroup[layColors.getChildCount()];
        for (int i = 0; i < layColors.getChildCount(); i++)
        {
            // Each child must be a ViewGroup whose first child is its selection marker, because
            // getSelectView relies on that.
            _btns[i] = (ViewGroup)layColors.getChildAt(i);
            initializeViewListeners(i);
        }
    }

    private void initializeViewListeners(final int index) {
        _btns[index].setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // index is captured as final, so each listener keeps its own position.
                Filters.Type type = Filters.Type.values()[index];
                toggleSelect(type);

                // Checked after the toggle, so only a tap that selects the filter is logged.
                if(isSelected(type)) {
                    FBAnalytics.get(getContext()).logTapFilter(type);
                }

                if (_listenerFilterUpdate != null)
                { _listenerFilterUpdate.onFilterUpdate(filters()); }
            }
        });
    }

    private void toggleSelect(Filters.Type type) {
        View selectView = getSelectView(type);
        // Any state other than VISIBLE, including GONE from the layout, flips to VISIBLE.
        selectView.setVisibility(selectView.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
    }

    private View getSelectView(Filters.Type type) {
        return _btns[type.ordinal()].getChildAt(0);
    }

    private List<Filters.Type> filters() {
        // Built in enum order rather than tap order; for example, selecting the third type and
        // then the first yields [first, third].
        List<Filters.Type> filters = new ArrayList<>();
        for (Filters.Type i : Filters.Type.values())
        {
            if (isSelected(i))
            { filters.add(i); }
        }
        return filters;
    }

    public final void setFilters(List<Filters.Type> filters) {
        for (Filters.Type i : Filters.Type.values())
        { getSelectView(i).setVisibility(filters.contains(i) ? VISIBLE : INVISIBLE); }
    }

    private boolean isSelected(Filters.Type type) {
        return getSelectView(type).getVisibility() == VISIBLE;
    }

    public final void setOnFilterUpdateListener(OnFilterUpdateListener listener) {
        _listenerFilterUpdate = listener;
    }
}
