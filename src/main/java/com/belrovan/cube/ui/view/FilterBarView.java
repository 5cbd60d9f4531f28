/*
 * A bar of filter, clear, select, cancel and all buttons that forwards each tap to one optional
 * OnActionListener. The caller decides which parts are shown. Normal mode shows the filter section
 * and the select button; select mode, set through setSelectMode, shows the selection count and the
 * cancel section instead. The bar keeps no state beyond the listener, so the caller must track the
 * mode and update the count, the clear section and the all section.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrovan.cube.R;

public final class FilterBarView extends LinearLayout {
    public interface OnActionListener {
        void onFilterClick();
        void onFilterClearClick();
        void onSelectClick();
        void onCancelClick();
        void onAllClick();
    }

    private View _layFilter;
    private View _btnFilter;
    private View _layFilterClear;
    private View _btnFilterClear;
    private TextView _lblSelectCount;
    private View _btnSelect;
    private View _layCancel;
    private View _btnCancel;
    private View _layAll;
    private View _btnAll;
    private OnActionListener _listener;

    public FilterBarView(Context context) {
        super(context);

        initialize();
    }

    public FilterBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    /**
     * Both constructors share this method, so views and click handlers are wired the same way
     * whether the bar is created in code or from XML.
     */
    private void initialize() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_filter_bar, this, true);

        _layFilter = findViewById(R.id.layFilter);
        _btnFilter = findViewById(R.id.btnFilter);
        _layFilterClear = findViewById(R.id.layFilterClear);
        _btnFilterClear = findViewById(R.id.btnFilterClear);
        _lblSelectCount = findViewById(R.id.lblSelectCount);
        _btnSelect = findViewById(R.id.btnSelect);
        _layCancel = findViewById(R.id.layCancel);
        _btnCancel = findViewById(R.id.btnCancel);
        _layAll = findViewById(R.id.layAll);
        _btnAll = findViewById(R.id.btnAll);

        // Each handler reads _listener at tap time, so a listener set or replaced later takes
        // effect at once, and taps made while none is set are ignored.
        _btnFilter.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (_listener != null) _listener.onFilterClick();
            }
        });
        _btnFilterClear.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (_listener != null) _listener.onFilterClearClick();
            }
        });
        _btnSelect.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (_listener != null) _listener.onSelectClick();
            }
        });
        _btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (_listener != null) _listener.onCancelClick();
            }
        });
        _btnAll.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (_listener != null) _listener.onAllClick();
            }
        });
    }

    public final void setFilterClearVisible(boolean visible) {
        _layFilterClear.setVisibility(visible ? VISIBLE : GONE);
    }

    public final void setSelectVisible(boolean visible) {
        // Both this method and setSelectMode set _btnSelect's visibility, so whichever is called
        // last wins.
        _btnSelect.setVisibility(visible ? VISIBLE : GONE);
    }

    public final void setAllVisible(boolean visible) {
        _layAll.setVisibility(visible ? VISIBLE : GONE);
    }

    public final void setSelectCount(int count) {
        // The plural form is chosen by count, and the same count is then formatted into it; in
        // English, 1 selects the singular form and 3 the plural form.
        String text = getContext().getResources().getQuantityString(R.plurals.x_colors_selected, count);
        _lblSelectCount.setText(String.format(text, count));
    }

    public final void setSelectMode(boolean selecting) {
        // Each of these views is shown in only one mode: the filter section and the select button
        // outside selection, the count label and the cancel section inside it.
        _layFilter.setVisibility(selecting ? GONE : VISIBLE);
        _lblSelectCount.setVisibility(selecting ? VISIBLE : GONE);
        _btnSelect.setVisibility(selecting ? GONE : VISIBLE);
        _layCancel.setVisibility(selecting ? VISIBLE : GONE);
    }

    public final void setOnActionListener(OnActionListener listener) {
        // Passing null stops forwarding while leaving the buttons' click handlers in place.
        _listener = listener;
    }
}
