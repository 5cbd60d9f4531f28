/*
 * Shows a FilterPickerView in a dimmed dialog. The filter types and the update listener are passed
 * straight to the picker, which reports changes without going through the dialog. The dialog's
 * only behaviour of its own is closing when its background view is tapped.
 */
package com.belrovan.cube.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.belrovan.cube.R;
import com.belrovan.cube.data.Filters;
import com.belrovan.cube.ui.view.FilterPickerView;

import java.util.List;

/**
 * The class itself is the click listener, and it is registered only on the background view.
 */
public final class FilterDialog extends Dialog implements View.OnClickListener {
    //----------------------------------------------------------------------------------------------
    private final View             _background;
    private final FilterPickerView _filterPicker;
    //----------------------------------------------------------------------------------------------

    //region << Constructor >>
    //----------------------------------------------------------------------------------------------
    public FilterDialog(final Context context, List<Filters.Type> filters,
                        FilterPickerView.OnFilterUpdateListener listener)
    {
        super(context, R.style.AppTheme_Dialog);
        setContentView(R.layout.dialog_filter);
        //------------------------------------------------------------------------------------------
        //region << Init >>
        //------------------------------------------------------------------------------------------
        if (getWindow() != null) {
            // This dialog uses its own filter animation style instead of the slide-up style used
            // by the other dialogs.
            getWindow().getAttributes().windowAnimations = R.style.AppTheme_FilterDialogAnimation;
            getWindow().setDimAmount(0.5f);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        //------------------------------------------------------------------------------------------
        //region << UI >>
        //------------------------------------------------------------------------------------------
        _background   = findViewById(R.id.background);
        _filterPicker = findViewById(R.id.filterPicker);
        //------------------------------------------------------------------------------------------
        _background.setOnClickListener(this);
        //------------------------------------------------------------------------------------------
        _filterPicker.setFilters(filters);
        // Filter updates go straight from the picker to the caller's listener; the dialog does not
        // see them.
        _filterPicker.setOnFilterUpdateListener(listener);
        //------------------------------------------------------------------------------------------
        //endregion
        //------------------------------------------------------------------------------------------
        //endregion
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Events >>
    //----------------------------------------------------------------------------------------------
    @Override
    public final void onClick(View v) { dismiss(); }
    //----------------------------------------------------------------------------------------------
    //endregion
}
