/*
 * Shows the swatches stored in the captured-colors folder as a two-column grid, which a FolderTask
 * loads off the UI thread and hands to the adapter in onTaskComplete. A new color arrives through
 * onFetchAdjustedColor, is inserted into user data and added to the adapter. Tapping a swatch
 * opens a detail screen, and its result edits or removes that swatch in place. Select mode,
 * entered from the filter bar, disables the drawer and lets the chosen swatches be shared, added
 * to a folder picked on another screen, or deleted. Text and type filters live in the adapter, and
 * updateStatusUI rechooses the empty-state image after each change.
 */
package com.belrovan.cube.ui.activity.capturedcolors;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.Filters;
import com.belrovan.cube.data.StateManager;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.Swatches;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.task.CallbackTask;
import com.belrovan.cube.task.FolderTask;
import com.belrovan.cube.ui.activity.DrawerActivity;
import com.belrovan.cube.ui.activity.collections.FolderSelectActivity;
import com.belrovan.cube.ui.activity.collections.SwatchesAdapter;
import com.belrovan.cube.ui.activity.colordata.ColorDataActivity;
import com.belrovan.cube.ui.activity.settings.SettingsActivity;
import com.belrovan.cube.ui.dialog.CloudShareDialog;
import com.belrovan.cube.ui.dialog.DeleteConfirmDialog;
import com.belrovan.cube.ui.dialog.FilterDialog;
import com.belrovan.cube.ui.dialog.ShareOptionsDialog;
import com.belrovan.cube.ui.view.FilterBarView;
import com.belrovan.cube.ui.view.FilterPickerView;
import com.belrovan.cube.ui.view.SearchToolbar;
import com.belrovan.cube.ui.view.SelectOptionsView;
import com.belrovan.cube.util.CSVShareManager;
import com.belrovan.cube.util.FBAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * CapturedColorsActivity
 * Captured colors screen.
 */

public final class CapturedColorsActivity
        extends DrawerActivity
        implements SwatchesAdapter.OnActionListener,
        CallbackTask.OnTaskCompleteListener<Swatches>,
        SelectOptionsView.OnActionListener,
        FilterBarView.OnActionListener,
        SearchToolbar.OnActionListener {

    /**
     * Request codes that onActivityResult uses to tell the detail screen's result apart from the
     * folder picker's result.
     */
    private static final int REQUEST_COLOR_DATA = 10;
    private static final int REQUEST_FOLDER_SELECT = 11;

    /**
     * The current load task, or null when none has been started or cancelTask has dropped it; each
     * startTask replaces it.
     */
    private FolderTask _task;
    private SwatchesAdapter _adapter;

    private AppBarLayout _appBar;
    private SearchToolbar _toolbar;
    private FilterBarView _filterBar;
    private RecyclerView _list;
    private ProgressBar _progress;
    private ImageView _imgStatus;
    private SelectOptionsView _selectOptionsView;


    //--- Lifecycle ---//

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state, R.layout.activity_captured_colors);
        initViews();
        // onResume follows onCreate, so a fresh activity calls startTask twice, and the second
        // call cancels the first task.
        startTask();
    }

    private void initViews() {
        _appBar = findViewById(R.id.layAppBar);
        _toolbar = findViewById(R.id.searchToolbar);
        _filterBar = findViewById(R.id.filterBar);
        _list = findViewById(R.id.list);
        _progress = findViewById(R.id.progress);
        _imgStatus = findViewById(R.id.imgStatus);
        _selectOptionsView = findViewById(R.id.selectView);

        _toolbar.setOnActionListener(this);
        _filterBar.setOnActionListener(this);
        _adapter = new SwatchesAdapter();
        _adapter.setOnActionListener(this);
        _selectOptionsView.setOnActionListener(this);

        _list.setAdapter(_adapter);
        // The grid lays swatches out in two columns.
        _list.setLayoutManager(new GridLayoutManager(this, 2));
        _list.addOnScrollListener(new OnScrollListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The task is cancelled without interrupting its thread, and the field is cleared.
        cancelTask();
    }

    private void startTask() {
        cancelTask();

        // Before the first load the adapter is not loaded, so this hides the status image instead
        // of showing an empty state.
        updateStatusUI();
        // The result arrives in onTaskComplete through the listener set on the next line.
        _task = FolderTask.fromFolder(this, DataManager.getCapturedColorsFolder(this));
        _task.setOnTaskCompleteListener(this);
        _task.executeOnThreadPool();
    }

    private void cancelTask() {
        if (_task != null) {
            _task.cancel(false);
            _task = null;
        }
    }

    public void tryAddSwatch(Swatch swatch) {
        // A scan that arrives before the first load has given the adapter a swatch list is refused
        // with a toast.
        if (!isLoaded()) {
            Toast.makeText(this, R.string.wait_to_scan, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // The second argument is 0L here, while tryAddSelectedSwatchesToFolder passes a folder
            // id in that place. The returned UserSwatch, not the input swatch, is what goes into
            // the adapter.
            UserSwatch inserted = UserDataManager.get(this).insertSwatch(swatch, 0L);
            // The serial number sent with the scan event is null when cube() returns null.
            String serialNumber = cube() != null ? cube().getSerialNumber() : null;
            FBAnalytics.get(this).logScan(swatch.lab, serialNumber);

            _adapter.addSwatch(inserted);
            updateStatusUI();
            GridLayoutManager gridLayoutManager = (GridLayoutManager)_list.getLayoutManager();
            // The grid scrolls to position 0 only when it was already at its top, meaning the
            // first completely visible position is 0; a user scrolled further down keeps their
            // place.
            if (gridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0)
                _list.scrollToPosition(0);

        } catch (Exception ex) {
            // A failure in storing, logging or updating the list is logged under a tag made of
            // "Cube-" and the class name, then reported with a toast. String.valueOf turns a null
            // message into "null".
            Log.e("Cube-" + getClass().getSimpleName(), String.valueOf(ex.getMessage()));
            Toast.makeText(this, R.string.save_swatch_failure, Toast.LENGTH_LONG).show();
        }
    }

    private void tryAddSelectedSwatchesToFolder(Folder folder) {
        String msg;

        try {
            // The whole selection goes into folder.id in one call. The selection size picks the
            // plural form of the message, and the folder name is then formatted into it.
            UserDataManager.get(this).insertSwatches(_adapter.selectedSwatches(), folder.id);
            msg = getResources()
                    .getQuantityString(R.plurals.add_folder_swatch_success, _adapter.selectedSwatches().size());

        } catch (Exception e) {
            msg = getResources()
                    .getQuantityString(R.plurals.add_folder_swatch_failure, _adapter.selectedSwatches().size());
        }

        Toast.makeText(this, String.format(msg, folder.name), Toast.LENGTH_LONG).show();
    }

    private void tryDeleteSelectedSwatches() {
        // deleteSwatches reports its outcome as a boolean. The selected swatches leave the adapter
        // only on true, so after a failure the list and the selection stay as they were.
        boolean success = UserDataManager
                .get(this)
                .deleteSwatches(_adapter.selectedSwatches());

        if (success) {
            _adapter.deleteSelectedSwatches();
            updateStatusUI();
            updateSelectUI();

        } else
            Toast
                    .makeText(this, getResources().getQuantityString(
                            R.plurals.delete_swatch_failure, _adapter.selectedSwatches().size()),
                            Toast.LENGTH_LONG)
                    .show();
    }

    /**
     * With no swatches at all, both counts are 0, so the unfiltered check must come first to show
     * the empty-collection image rather than the no-results image. Before loading, both branches
     * fail and the image is hidden.
     */
    private void updateStatusUI() {
        _imgStatus.setVisibility(View.VISIBLE);

        if (_adapter.isLoaded() && _adapter.getUnfilteredItemCount() == 0)
            _imgStatus.setImageResource(R.drawable.empty_captured_colors);

        else if (_adapter.isLoaded() && _adapter.getItemCount() == 0)
            _imgStatus.setImageResource(R.drawable.empty_results);

        else
            _imgStatus.setVisibility(View.GONE);
    }

    private void updateSelectUI() {
        // Share, add and delete are shown only while at least one swatch is selected; a count of 0
        // hides all three.
        int count = _adapter.selectedSwatches().size();
        _filterBar.setSelectCount(count);
        _selectOptionsView.setShareVisible(count > 0, true);
        _selectOptionsView.setAddVisible(count > 0, true);
        _selectOptionsView.setDeleteVisible(count > 0, true);
    }

    private void enterSelectMode() {
        disableDrawer();
        _filterBar.setSelectMode(true);
        picoBtn().setVisible(false, true);
        _selectOptionsView.setVisible(true, true);
        _appBar.setExpanded(false);
        _adapter.setSelectMode(true);
    }

    /**
     * The animate flag is false when leaving select mode after a folder has been picked.
     */
    private void cancelSelectMode(boolean animate) {
        enableDrawer();
        _filterBar.setSelectMode(false);
        picoBtn().setVisible(true, animate);
        _selectOptionsView.setVisible(false, animate);
        _adapter.setSelectMode(false);
    }

    private void showFilterDialog() {
        new FilterDialog(this, _adapter.filters().typeFilters(),
            new FilterPickerView.OnFilterUpdateListener() {

                @Override
                public void onFilterUpdate(List<Filters.Type> filters) {
                    // The dialog opens with the current type filters, and the clear button is
                    // visible only while at least one filter remains.
                    _adapter.setTypeFilters(filters);
                    _filterBar.setFilterClearVisible(!filters.isEmpty());
                    updateStatusUI();
                }
            })
            .show();
    }

    private void showDeleteConfirmDialog() {
        DeleteConfirmDialog.OnDeleteClickListener listener = new DeleteConfirmDialog.OnDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                tryDeleteSelectedSwatches();
            }
        };
        DeleteConfirmDialog dialog = new DeleteConfirmDialog(this,
                R.string.delete_selected_swatches, listener);
        dialog.show();
    }

    private boolean isLoaded() {
        // True once a load has given the adapter a swatch list. onTaskComplete sets the list only
        // on status 0, so a failed load leaves this false.
        return _adapter != null && _adapter.swatches() != null;
    }

    @Override
    public void onBackPressed() {
        // Back leaves select mode first, and closes the screen only when select mode is not
        // active.
        if (_adapter.isSelectMode())
            cancelSelectMode(true);
        else
            super.onBackPressed();
    }

    /**
     * DrawerActivity
     */

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume passes the paint database's last-modified value to the adapter, then reloads
        // the folder unless select mode is on.
        _adapter.setDbLastModified(StateManager.getPaintDbLastModified(this));
        if (!_adapter.isSelectMode())
            startTask();
    }

    /**
     * OnActivityResult
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case REQUEST_COLOR_DATA: {
                // A cancelled result is returned before data is read.
                if (resultCode == RESULT_CANCELED) return;
                UserSwatch resultSwatch = (UserSwatch) data.getSerializableExtra(ColorDataActivity.RESULT_SWATCH);
                // 10: swatch was edited, 11: swatch was deleted
                if (resultCode == ColorDataActivity.RESULT_UPDATE) {
                    // The edited swatch replaces its entry without animation, and the entry to
                    // remove is found by id.
                    _adapter.replaceSwatchNoAnim(resultSwatch);
                    updateStatusUI();
                } else if (resultCode == ColorDataActivity.RESULT_DELETE) {
                    _adapter.deleteSwatchNoAnim(resultSwatch.id);
                    updateStatusUI();
                }
                break;
            }

            case REQUEST_FOLDER_SELECT: {
                // Only RESULT_OK carries a folder; any other result leaves select mode on.
                if (resultCode != RESULT_OK) break;

                Folder folder = (Folder) data.getSerializableExtra(FolderSelectActivity.RESULT_FOLDER);
                tryAddSelectedSwatchesToFolder(folder);
                // Select mode ends without animation, whether the insert succeeded or failed.
                cancelSelectMode(false);
                break;
            }
        }
    }

    @Override
    public void onFetchAdjustedColor(LAB lab) {
        // Colors that arrive while select mode is active are ignored.
        if (_adapter.isSelectMode()) return;
        tryAddSwatch(new UserSwatch(lab));
    }

    @Override
    public void onSettingsClick(View view) {
        closeDrawer();
        startActivity(new Intent(this, SettingsActivity.class));
    }


    /**
     * SearchToolbar.OnActionListener
     */

    @Override
    public void onMenuClick() {
        openDrawer();
    }

    @Override
    public void onSearch(String s) {
        // A new text filter can change the visible count, so the empty-state image is checked
        // again.
        _adapter.setTextFilter(s);
        updateStatusUI();
    }


    /**
     * FilterBarView.OnActionListener
     */

    @Override
    public void onFilterClick() {
        showFilterDialog();
    }

    @Override
    public void onFilterClearClick() {
        // An empty list clears every type filter.
        _adapter.setTypeFilters(new ArrayList<Filters.Type>());
        _filterBar.setFilterClearVisible(false);
        updateStatusUI();
    }

    @Override
    public void onSelectClick() {
        enterSelectMode();
        // After entering select mode, the count and option visibility are set from the current
        // selection.
        updateSelectUI();
    }

    @Override
    public void onCancelClick() {
        cancelSelectMode(true);
    }

    @Override
    public void onAllClick() {
        _adapter.selectAll();
        updateSelectUI();
    }

    // @formatter:off

    /** CallbackTask.OnTaskCompleteListener<Swatches> */

    @Override
    public void onTaskComplete(Swatches swatches, int statusCode) {
        // A non-zero status leaves the adapter untouched, but the progress bar is hidden in either
        // case.
        if (statusCode == 0)
            _adapter.setSwatches(swatches);

        _progress.setVisibility(View.GONE);
        updateStatusUI();
    }


    /** SwatchesAdapter.OnActionListener */

    @Override
    public void onSwatchClick(Swatch swatch) {
        FBAnalytics.get(this).logTapColor(swatch);

        Intent intent = new Intent(this, ColorDataActivity.class);
        intent.putExtra(ColorDataActivity.EXTRA_SWATCH, swatch);
        // The edit or delete result comes back in onActivityResult under REQUEST_COLOR_DATA.
        startActivityForResult(intent, REQUEST_COLOR_DATA);
    }

    @Override
    public void onSwatchSelect() {
        // Each selection change refreshes the count and the option buttons.
        updateSelectUI();
    }

    /** SelectOptionsView.OnActionListener */

    @Override
    public void onShareClick() {
        // Both callbacks read the selection when an option is chosen, not when the dialog opens.
        ShareOptionsDialog.OnActionListener actionListener = new ShareOptionsDialog.OnActionListener() {

            @Override
            public void onCloudShareClick() {
                CloudShareDialog dialog = new CloudShareDialog(
                        CapturedColorsActivity.this, _adapter.selectedSwatches());
                dialog.show();
            }

            @Override
            public void onExportCsvClick() {
                try {
                    CSVShareManager.shareCsv(CapturedColorsActivity.this, _adapter.selectedSwatches());
                } catch (Exception e) {
                    // A CSV export failure shows a generic toast and is not logged.
                    Toast.makeText(CapturedColorsActivity.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                }
            }
        };
        ShareOptionsDialog dialog = new ShareOptionsDialog(this, actionListener);
        dialog.show();
    }

    @Override
    public void onAddClick() {
        // The picked folder comes back in onActivityResult under REQUEST_FOLDER_SELECT.
        startActivityForResult(new Intent(this, FolderSelectActivity.class),
                REQUEST_FOLDER_SELECT);
    }

    @Override
    public void onDeleteClick() {
        // Swatches are deleted only after the dialog calls back into tryDeleteSelectedSwatches.
        showDeleteConfirmDialog();
    }

    // @formatter:on


    /**
     * Private
     */

    private final class OnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // setElevation needs Lollipop or later. Elevation is raised only when the first
            // completely visible position is above 0: position 2 gives elevation(), while position
            // 0 or -1 (none completely visible) gives 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                boolean isScrolledDown = layoutManager.findFirstCompletelyVisibleItemPosition() > 0;
                _appBar.setElevation(isScrolledDown ? elevation() : 0);
            }
        }
    }
}
