/*
 * Lists folders that a FoldersTask loads for the types given in the launching intent, and opens a
 * CollectionActivity for the tapped folder. In single-swatch select mode it passes that flag on,
 * waits for the picked swatch and relays it to its own caller. A Pantone folder opens only with
 * Pantone permission from PaletteApi; otherwise a news dialog is shown. User folders can be
 * deleted after confirmation, and the list reloads whenever a browsed collection returns without
 * RESULT_OK.
 */
package com.belrovan.cube.ui.activity.collections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.task.CallbackTask;
import com.belrovan.cube.task.FoldersTask;
import com.belrovan.cube.ui.activity.BaseActivity;
import com.belrovan.cube.ui.activity.account.ChooseSubscriptionActivity;
import com.belrovan.cube.ui.dialog.DeleteConfirmDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CollectionsActivity extends BaseActivity implements
        CollectionsAdapter.OnActionListener, CallbackTask.OnTaskCompleteListener<List<Folder>> {

    //region Constants

    public static final String EXTRA_CATEGORY = "extraCategory";
    public static final String EXTRA_TYPES = "extraTypes";
    public static final String EXTRA_SINGLE_SWATCH_SELECT_MODE = "extraSingleSwatchSelectMode";

    public static final String RESULT_SWATCH = "resultSwatch";

    /**
     * REQUEST_SWATCH is used in picker mode and REQUEST_COLLECTION for normal browsing.
     */
    private static final int REQUEST_COLLECTION = 10;
    private static final int REQUEST_SWATCH = 11;

    //endregion

    //region Fields

    private RecyclerView _list;
    private ProgressBar _progress;

    private CollectionsAdapter _adapter;
    private FoldersTask _task;

    private CollectionsAdapter.Category _category;
    private DataManager.Type[] _types;

    private boolean _singleSwatchSelectMode;

    //endregion


    //region Activity Members

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_collections);

        _category = (CollectionsAdapter.Category) getIntent().getSerializableExtra(EXTRA_CATEGORY);
        if (getIntent().hasExtra(EXTRA_TYPES)) {
            // The extra is read as Object[] and copied into a DataManager.Type[]. Any element that
            // is not a Type makes the copy throw ArrayStoreException. A missing extra gives an
            // empty array.
            Object[] objects = (Object[]) getIntent().getSerializableExtra(EXTRA_TYPES);
            _types = Arrays.copyOf(objects, objects.length, DataManager.Type[].class);
        } else {
            _types = new DataManager.Type[]{};
        }

        _singleSwatchSelectMode = getIntent().getBooleanExtra(EXTRA_SINGLE_SWATCH_SELECT_MODE, false);
        // The floating button is hidden in picker mode before the views are set up.
        if (_singleSwatchSelectMode) {
            picoBtn().setVisible(false, false);
        }

        initViews();
        startTask();
    }

    private void initViews() {
        _list = findViewById(R.id.list);
        _progress = findViewById(R.id.progress);

        _adapter = new CollectionsAdapter(!_singleSwatchSelectMode);
        _adapter.setOnCollectionClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        _list.setAdapter(_adapter);
        _list.setLayoutManager(layoutManager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelTask();
    }

    private void startTask() {
        cancelTask();

        // The task loads the folders for _types, and onTaskComplete receives them.
        _task = new FoldersTask(this, _types);
        _task.setOnTaskCompleteListener(this);
        _task.executeOnThreadPool();
    }

    private void cancelTask() {
        if (_task != null) {
            _task.cancel(false);
            _task = null;
        }
    }

    private void startCollectionActivity(Folder collection) {
        // Only normal browsing is recorded as a recently viewed collection; picker visits are not.
        if (!_singleSwatchSelectMode) {
            SettingsManager.addRecentViewedCollection(this, collection);
        }
        Intent intent = new Intent(this, CollectionActivity.class);
        intent.putExtra(CollectionActivity.EXTRA_FOLDER, collection);
        if (_singleSwatchSelectMode) {
            intent.putExtra(CollectionActivity.EXTRA_SINGLE_SWATCH_SELECT_MODE, true);
            startActivityForResult(intent, REQUEST_SWATCH);
        } else {
            startActivityForResult(intent, REQUEST_COLLECTION);
        }
    }

    //endregion

    //region Handler Methods

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CollectionActivity's RESULT_SWATCH has the same key string, so the picked swatch is read
        // here and forwarded unchanged; finishing hands it straight to the original caller.
        if (requestCode == REQUEST_SWATCH) {
            if (resultCode == Activity.RESULT_OK) {
                Swatch swatch = (Swatch) data.getSerializableExtra(RESULT_SWATCH);
                Intent intent = new Intent();
                intent.putExtra(RESULT_SWATCH, swatch);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else if (requestCode == REQUEST_COLLECTION) {
            // A plain back press from CollectionActivity returns RESULT_CANCELED, so returning
            // this way reloads the list and picks up renames or deletions.
            if (resultCode != Activity.RESULT_OK) {
                startTask();
            }
        } else if (requestCode == ChooseSubscriptionActivity.REQUEST_SUB) {
            // Rows are rebound after the subscription screen.
            _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFetchAdjustedColor(LAB adjustedColor) {
        if (!_singleSwatchSelectMode) {
            super.onFetchAdjustedColor(adjustedColor);
        }
    }

    @Override
    public void onCollectionClick(Folder folder) {
        // Non-Pantone folders always open; Pantone ones need the PaletteApi permission.
        boolean canOpenCollection = !folder.isPantone() || PaletteApi.get(this).hasPantonePermission();
        if (canOpenCollection) {
            startCollectionActivity(folder);
        } else {
            showNewsDialog();
        }
    }

    @Override
    public void onCollectionDeleteClick(final Folder folder, final int index) {
        // Deletion is ignored in picker mode and for official folders.
        if (_singleSwatchSelectMode) return;
        if (folder.owner == Folder.Owner.Official) return;

        DeleteConfirmDialog.OnDeleteClickListener listener = new DeleteConfirmDialog.OnDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                // The adapter row at index is removed only after the database delete succeeds.
                if (UserDataManager.get(CollectionsActivity.this).deleteFolder(folder.id)) {
                    _adapter.delete(index);
                } else {
                    Toast.makeText(CollectionsActivity.this, R.string.delete_collection_failure, Toast.LENGTH_LONG).show();
                }
            }
        };
        new DeleteConfirmDialog(this, getString(R.string.delete_x, folder.name), listener).show();
    }

    @Override
    public void onTaskComplete(List<Folder> collections, int result) {
        // The progress bar is hidden whatever the result, but a non-zero result leaves the list
        // unchanged.
        _progress.setVisibility(View.GONE);
        if (result != 0) return;

        // A new list is handed to the adapter, so it doesn't hold the task's list object.
        List<Folder> collectionsCopy = new ArrayList<>();
        for (Folder col : collections) {
            collectionsCopy.add(col);
        }
        _adapter.setCollections(_category, collectionsCopy);
    }

    //endregion

}
