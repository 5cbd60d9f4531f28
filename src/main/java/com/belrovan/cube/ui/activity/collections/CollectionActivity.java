/*
 * Shows the swatches of the Folder passed in the launching intent as a two-column grid. A
 * FolderTask loads them off the main thread and onTaskComplete hands them to a SwatchesAdapter.
 * Search text and type filters narrow what the adapter shows, and each change is followed by
 * updateStatusUI to refresh the subtitle count and the empty-state image. Select mode lets the
 * user share several swatches, copy them to another folder or delete them. A tap on one swatch
 * opens its color data screen, or in single-swatch select mode returns it to the caller; a changed
 * title on a user folder is saved when the user backs out.
 */
package com.belrovan.cube.ui.activity.collections;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.Filters;
import com.belrovan.cube.data.StateManager;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.Swatches;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.task.CallbackTask;
import com.belrovan.cube.task.FolderTask;
import com.belrovan.cube.ui.activity.BaseActivity;
import com.belrovan.cube.ui.activity.colordata.ColorDataActivity;
import com.belrovan.cube.ui.dialog.CloudShareDialog;
import com.belrovan.cube.ui.dialog.DeleteConfirmDialog;
import com.belrovan.cube.ui.dialog.FilterDialog;
import com.belrovan.cube.ui.dialog.ShareOptionsDialog;
import com.belrovan.cube.ui.view.EditableLargeToolbar;
import com.belrovan.cube.ui.view.FilterBarView;
import com.belrovan.cube.ui.view.FilterPickerView;
import com.belrovan.cube.ui.view.SelectOptionsView;
import com.belrovan.cube.util.CSVShareManager;
import com.belrovan.cube.util.FBAnalytics;

import java.util.ArrayList;
import java.util.List;

public final class CollectionActivity extends BaseActivity implements
        CallbackTask.OnTaskCompleteListener<Swatches>, SwatchesAdapter.OnActionListener,
        SelectOptionsView.OnActionListener, FilterBarView.OnActionListener, EditableLargeToolbar.OnActionListener {

    //region Constants

    public static final String RESULT_SWATCH = "resultSwatch";
    /**
     * Must carry a serialized Folder: onCreate casts it and initViews dereferences it right away.
     */
    public static final String EXTRA_FOLDER = "extraFolder";
    /**
     * When true the screen acts as a picker: the select control and the floating button are
     * hidden, and a swatch tap returns that swatch under RESULT_SWATCH.
     */
    public static final String EXTRA_SINGLE_SWATCH_SELECT_MODE = "extraSingleSwatchSelectMode";

    /**
     * Request codes that onActivityResult uses to tell the color data screen's result from the
     * folder picker's.
     */
    private static final int REQUEST_COLOR_DATA = 10;
    private static final int REQUEST_FOLDER_SELECT = 11;


    //endregion

    //region Fields

    private AppBarLayout _appBar;
    private EditableLargeToolbar _toolbar;
    private FilterBarView _filterBar;
    private RecyclerView _list;
    private SwatchesAdapter _adapter;
    private ProgressBar _progress;
    private FolderTask _folderTask;
    private ImageView _imgStatus;
    private SelectOptionsView _selectOptionsView;

    /**
     * Replaced by the value updateFolderName returns, so later hasNameChanged checks compare
     * against the saved name.
     */
    private Folder _folder;

    private boolean _singleSwatchSelectMode;

    //endregion


    //region Activity Members

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_collection);

        // The extras must be read before initViews, which reads both _folder and
        // _singleSwatchSelectMode.
        _folder = (Folder) getIntent().getSerializableExtra(EXTRA_FOLDER);
        _singleSwatchSelectMode = getIntent().getBooleanExtra(EXTRA_SINGLE_SWATCH_SELECT_MODE, false);

        initViews();
        // Runs after initViews so that in picker mode the select control stays hidden, overriding
        // the isPantone-based visibility set there.
        if (_singleSwatchSelectMode) {
            _filterBar.setSelectVisible(false);
            picoBtn().setVisible(false, false);
        }

        // The grid stays empty until onTaskComplete delivers the loaded swatches.
        startTask();
    }

    private void initViews() {
        _appBar = findViewById(R.id.layAppBar);
        _toolbar = findViewById(R.id.collectionToolbar);
        _filterBar = findViewById(R.id.filterBar);
        _list = findViewById(R.id.list);
        _progress = findViewById(R.id.progress);
        _imgStatus = findViewById(R.id.imgStatus);
        _selectOptionsView = findViewById(R.id.selectView);

        _toolbar.setTitle(_folder.fullName());
        // Only user-owned folders with a non-zero id can be renamed, and never in picker mode; an
        // Official folder gets a read-only title.
        _toolbar.setTitleEditable(_folder.owner == Folder.Owner.User && _folder.id != 0 && !_singleSwatchSelectMode);
        _toolbar.setOnActionListener(this);

        _filterBar.setAllVisible(_folder.owner == Folder.Owner.User);
        _filterBar.setOnActionListener(this);

        // Pantone folders get no select control, and onShareClick and onAddClick also return early
        // for them.
        _filterBar.setSelectVisible(!_folder.isPantone());

        _adapter = new SwatchesAdapter();
        _adapter.setOnActionListener(this);
        _selectOptionsView.setOnActionListener(this);

        _list.setAdapter(_adapter);
        // OnScrollListener casts the layout manager to GridLayoutManager, so a different manager
        // type here would break that cast.
        _list.setLayoutManager(new GridLayoutManager(this, 2));
        _list.addOnScrollListener(new OnScrollListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Requests cancellation of an unfinished load, without interrupting it, once the activity
        // is gone.
        cancelTask();
    }

    private void startTask() {
        // Cancelling first keeps a single current task attached to this listener.
        cancelTask();

        // While the adapter reports it is not loaded, this leaves the subtitle as it is and hides
        // the status image.
        updateStatusUI();

        _folderTask = FolderTask.fromFolder(this, _folder);
        _folderTask.setOnTaskCompleteListener(this);
        _folderTask.executeOnThreadPool();
    }

    private void cancelTask() {
        if (_folderTask != null) {
            _folderTask.cancel(false);
            _folderTask = null;
        }
    }

    //endregion

    //region Actions

    private void tryAddSelectedSwatchesToFolder(Folder folder) {
        // Any exception from the insert gives the failure toast. Both plural strings are chosen by
        // the selection size and then formatted with the target folder's name.
        String message;
        try {
            UserDataManager.get(this).insertSwatches(_adapter.selectedSwatches(), folder.id);
            message = getResources().getQuantityString(R.plurals.add_folder_swatch_success, _adapter.selectedSwatches().size());
        } catch (Exception e) {
            message = getResources().getQuantityString(R.plurals.add_folder_swatch_failure, _adapter.selectedSwatches().size());
        }
        Toast.makeText(this, String.format(message, folder.name), Toast.LENGTH_LONG).show();
    }

    private void tryDeleteSelectedSwatches() {
        // Rows are removed from the adapter only after the database delete reports success. The
        // status and select UIs are then refreshed because both the count and the selection have
        // changed.
        if (UserDataManager.get(this).deleteSwatches(_adapter.selectedSwatches())) {
            _adapter.deleteSelectedSwatches();
            updateStatusUI();
            updateSelectUI();
        } else {
            Toast.makeText(this, getResources().getQuantityString(R.plurals.delete_swatch_failure, _adapter.selectedSwatches().size()), Toast.LENGTH_LONG).show();
        }
    }

    private void tryUpdateFolder() {
        try {
            // On failure _folder keeps its old name, and the error is logged under a tag built
            // from the class name.
            _folder = UserDataManager.get(this).updateFolderName(_folder, _toolbar.title());
        } catch (Exception e) {
            Log.e("Cube-" + getClass().getSimpleName(), String.valueOf(e.getMessage()));
            Toast.makeText(this, R.string.save_collection_failure, Toast.LENGTH_LONG).show();
        }
    }

    private void updateSubtitle() {
        // Skipping this before the load finishes avoids showing a zero count too early.
        if (_adapter.isLoaded()) {
            updateSubtitle(_adapter.getItemCount());
        }
    }

    /**
     * The plural form is chosen by count and the same count fills the format; for example, 12
     * swatches give the plural string with 12 substituted.
     */
    private void updateSubtitle(int count) {
        String colorsString = getResources().getQuantityString(R.plurals.x_colors, count);
        _toolbar.setSubtitle(String.format(colorsString, count));
    }

    /**
     * The order of checks matters. If the folder has no swatches at all it shows empty_collection;
     * if it has some but the filters hide them all, for example 5 unfiltered and 0 shown, it shows
     * empty_results; otherwise the image is hidden.
     */
    private void updateStatusUI() {
        updateSubtitle();

        _imgStatus.setVisibility(View.VISIBLE);
        if (_adapter.isLoaded() && _adapter.getUnfilteredItemCount() == 0) {
            _imgStatus.setImageResource(R.drawable.empty_collection);
        } else if (_adapter.isLoaded() && _adapter.getItemCount() == 0) {
            _imgStatus.setImageResource(R.drawable.empty_results);
        } else {
            _imgStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Share and add appear once anything is selected, but delete appears only for user-owned
     * folders.
     */
    private void updateSelectUI() {
        int selectedSwatchCount = _adapter.selectedSwatches().size();
        boolean hasSelected = selectedSwatchCount > 0;

        _filterBar.setSelectCount(selectedSwatchCount);

        _selectOptionsView.setShareVisible(hasSelected, true);
        _selectOptionsView.setAddVisible(hasSelected, true);
        _selectOptionsView.setDeleteVisible(_folder.owner == Folder.Owner.User && hasSelected, true);
    }

    /**
     * Collapsing the app bar gives the grid more room while the selection bar is visible.
     */
    private void enterSelectMode() {
        _filterBar.setSelectMode(true);
        picoBtn().setVisible(false, true);
        _selectOptionsView.setVisible(true, true);
        _appBar.setExpanded(false);
        _adapter.setSelectMode(true);
    }

    /**
     * The animated flag lets onActivityResult drop select mode instantly after a folder has been
     * picked.
     */
    private void cancelSelectMode(boolean animated) {
        _filterBar.setSelectMode(false);
        picoBtn().setVisible(true, animated);
        _selectOptionsView.setVisible(false, animated);
        _adapter.setSelectMode(false);
    }

    /**
     * The dialog opens with the current type filters. Its listener applies the new ones, shows the
     * clear control only when the list is non-empty, and refreshes the status.
     */
    private void showFilterDialog() {
        FilterPickerView.OnFilterUpdateListener listener = new FilterPickerView.OnFilterUpdateListener() {
            @Override
            public void onFilterUpdate(List<Filters.Type> typeFilters) {
                _adapter.setTypeFilters(typeFilters);
                _filterBar.setFilterClearVisible(!typeFilters.isEmpty());
                updateStatusUI();
            }
        };
        new FilterDialog(this, _adapter.filters().typeFilters(), listener).show();
    }

    /**
     * Swatches are deleted only when the user confirms in the dialog.
     */
    private void showDeleteConfirmDialog() {
        DeleteConfirmDialog.OnDeleteClickListener listener = new DeleteConfirmDialog.OnDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                tryDeleteSelectedSwatches();
            }
        };
        new DeleteConfirmDialog(this, R.string.delete_selected_swatches, listener).show();
    }

    /**
     * A user folder's own id is passed as disabled so that it can't be picked as the copy target;
     * official folders pass no id.
     */
    private void startAddActivity() {
        Intent intent = new Intent(this, FolderSelectActivity.class);
        if (_folder.owner == Folder.Owner.User) {
            intent.putExtra(FolderSelectActivity.EXTRA_DISABLED_ID, _folder.id);
        }
        startActivityForResult(intent, REQUEST_FOLDER_SELECT);
    }

    /**
     * The outcome returns to onActivityResult under REQUEST_COLOR_DATA.
     */
    private void startColorDataActivity(Swatch swatch) {
        Intent intent = new Intent(this, ColorDataActivity.class);
        intent.putExtra(ColorDataActivity.EXTRA_SWATCH, swatch);
        startActivityForResult(intent, REQUEST_COLOR_DATA);
    }

    /**
     * An empty title and a null name count as unchanged; otherwise a plain equals decides. For
     * example, "A" against null is a change, and "" against null is not.
     */
    private boolean hasNameChanged() {
        if (_toolbar.title().length() == 0 && _folder.name == null) {
            return false;
        }
        return !_toolbar.title().equals(_folder.name);
    }

    //endregion

    //region Handler Methods

    @Override
    public void onBackPressed() {
        // A first back press only leaves select mode, and a second one leaves the screen.
        if (_adapter.isSelectMode()) {
            cancelSelectMode(true);
        } else {
            // The rename is saved before super finishes the activity.
            if (_folder.owner == Folder.Owner.User && hasNameChanged()) {
                tryUpdateFolder();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the adapter gets the current paint database modification value
        // after returning from other screens.
        _adapter.setDbLastModified(StateManager.getPaintDbLastModified(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_COLOR_DATA:
                // Any result other than cancelled must carry RESULT_SWATCH as a UserSwatch.
                // RESULT_DELETE removes the swatch by id and RESULT_UPDATE replaces it, both
                // without animation; other codes are ignored.
                if (resultCode != Activity.RESULT_CANCELED) {
                    UserSwatch swatch = (UserSwatch) data.getSerializableExtra(RESULT_SWATCH);
                    switch (resultCode) {
                        // swatch was moved or deleted
                        case ColorDataActivity.RESULT_DELETE:
                            _adapter.deleteSwatchNoAnim(swatch.id);
                            updateStatusUI();
                            break;
                        // swatch was updated
                        case ColorDataActivity.RESULT_UPDATE:
                            _adapter.replaceSwatchNoAnim(swatch);
                            updateStatusUI();
                            break;
                    }
                }
                break;
            case REQUEST_FOLDER_SELECT:
                // The current selection is copied into the chosen folder before select mode clears
                // it.
                if (resultCode == Activity.RESULT_OK) {
                    Folder folder = (Folder) data.getSerializableExtra(FolderSelectActivity.RESULT_FOLDER);
                    tryAddSelectedSwatchesToFolder(folder);
                    cancelSelectMode(false);
                }
                break;
        }
    }

    @Override
    public void onFetchAdjustedColor(LAB adjustedColor) {
        // In picker mode the base class's handling of adjusted colors is skipped.
        if (!_singleSwatchSelectMode) {
            super.onFetchAdjustedColor(adjustedColor);
        }
    }

    @Override
    public void onSearch(String query) {
        _adapter.setTextFilter(query);
        updateStatusUI();
    }

    @Override
    public void onFilterClick() {
        showFilterDialog();
    }

    @Override
    public void onFilterClearClick() {
        // An empty list removes all type filters, which matches hiding the clear control.
        _adapter.setTypeFilters(new ArrayList<Filters.Type>());
        _filterBar.setFilterClearVisible(false);
        updateStatusUI();
    }

    @Override
    public void onSelectClick() {
        // The counts and option buttons are refreshed right after entering, so they match the
        // current selection.
        enterSelectMode();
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

    @Override
    public void onSwatchClick(Swatch swatch) {
        // Picker mode returns the tapped swatch to the caller instead of opening its details.
        if (_singleSwatchSelectMode) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_SWATCH, swatch);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            FBAnalytics.get(this).logTapColor(swatch);

            startColorDataActivity(swatch);
        }
    }

    @Override
    public void onSwatchSelect() {
        updateSelectUI();
    }

    @Override
    public void onShareClick() {
        if (_folder.isPantone()) {
            return;
        }
        ShareOptionsDialog.OnActionListener listener = new ShareOptionsDialog.OnActionListener() {
            @Override
            public void onCloudShareClick() {
                // The dialog receives the currently selected swatches.
                CloudShareDialog dialog = new CloudShareDialog(CollectionActivity.this, _adapter.selectedSwatches());
                dialog.show();
            }

            @Override
            public void onExportCsvClick() {
                // Any exception from the CSV export shows a generic error toast.
                try {
                    CSVShareManager.shareCsv(CollectionActivity.this, _adapter.selectedSwatches());
                } catch (Exception e) {
                    Toast.makeText(CollectionActivity.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                }
            }
        };
        new ShareOptionsDialog(this, listener).show();
    }

    @Override
    public void onAddClick() {
        if (_folder.isPantone()) {
            return;
        }
        startAddActivity();
    }

    @Override
    public void onDeleteClick() {
        showDeleteConfirmDialog();
    }

    @Override
    public void onTaskComplete(Swatches swatches, int result) {
        // Only result 0 replaces the adapter's swatches. The progress bar is hidden and the status
        // refreshed in either case.
        if (result == 0) {
            _adapter.setSwatches(swatches);
        }
        _progress.setVisibility(View.GONE);
        updateStatusUI();
    }

    //endregion


    //region Inner Classes

    private final class OnScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Elevation is applied only on API 21 and up. A first fully visible position of 0
            // keeps the bar flat, as does -1 when no item is fully visible; 3 raises it to
            // elevation().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int itemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                _appBar.setElevation(itemPosition > 0 ? elevation() : 0f);
            }
        }
    }

    //endregion

}
