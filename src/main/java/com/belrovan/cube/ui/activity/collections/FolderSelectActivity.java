/*
 * Lets the user pick one of their own collections and returns it to the caller through setResult
 * under RESULT_FOLDER. onCreate reads the id to disable, builds the list, and starts a FoldersTask
 * whose onTaskComplete callback fills the inner Adapter and hides the progress bar. Adapter
 * position 0 is always a "new collection" row. Tapping it opens a TextInputDialog, whose text is
 * inserted through UserDataManager and prepended to the list. The task is cancelled in onDestroy,
 * and startTask cancels any previous task before starting a new one.
 */
package com.belrovan.cube.ui.activity.collections;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.task.CallbackTask;
import com.belrovan.cube.task.FoldersTask;
import com.belrovan.cube.ui.activity.BaseActivity;
import com.belrovan.cube.ui.dialog.TextInputDialog;
import com.belrovan.cube.ui.view.CircleCard;

import java.util.ArrayList;
import java.util.List;

public final class FolderSelectActivity extends BaseActivity implements CallbackTask.OnTaskCompleteListener<List<Folder>> {
    /**
     * Intent extra key under which the chosen Folder is returned with RESULT_OK.
     */
    public static final String RESULT_FOLDER = "folder";
    /**
     * Id of a folder to show as unselectable; read in onCreate with -1 as the default when absent.
     */
    public static final String EXTRA_DISABLED_ID = "disabledId";

    //region Adapter
    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final int TYPE_NEW_COLLECTION = 0;
        public static final int TYPE_COLLECTION = 1;

        /**
         * Holds folders only; the add row is not stored, so folder i appears at adapter position i
         * + 1.
         */
        private List<Folder> _folders = new ArrayList<>();

        @Override
        public int getItemCount() {
            // The +1 is the add row, which is shown even when the folder list is null.
            return _folders != null ? _folders.size() + 1 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_NEW_COLLECTION : TYPE_COLLECTION;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = R.layout.item_collection;
            if (viewType == TYPE_NEW_COLLECTION) layout = R.layout.item_new_collection;

            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

            switch (viewType) {
                case TYPE_NEW_COLLECTION:
                    return new NewCollectionViewHolder(v);
                case TYPE_COLLECTION:
                    return new CollectionViewHolder(v);
                default:
                    throw new RuntimeException("Invalid type: " + viewType);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = holder.getItemViewType();

            switch (viewType) {
                case TYPE_NEW_COLLECTION:
                    bindNewCollectionView((NewCollectionViewHolder)holder);
                    break;
                case TYPE_COLLECTION:
                    bindCollectionView((CollectionViewHolder)holder, position);
                    break;
            }
        }

        private void bindNewCollectionView(NewCollectionViewHolder holder) {
            holder.btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNewCollectionDialog();
                }
            });
        }

        private void bindCollectionView(CollectionViewHolder holder, int position) {
            // Subtracts one for the add row; for example, adapter position 3 reads _folders index
            // 2.
            final Folder data = _folders.get(position - 1);
            // item_collection carries a delete icon that this screen never uses.
            holder.imgDelete.setVisibility(View.GONE);
            holder.lblTitle.setText(data.name);
            holder.lblSubtitle.setText(data.category);

            // Both branches set alpha, the enabled state, and the click listener, because a
            // recycled holder may still carry the other branch's state.
            if (data.id == _disabledId) {
                holder.itemView.setAlpha(0.3f);
                holder.itemView.setEnabled(false);
                holder.itemView.setOnClickListener(null);
            } else {
                holder.itemView.setAlpha(1f);
                holder.itemView.setEnabled(true);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra(RESULT_FOLDER, data);
                        // The caller receives the chosen folder under RESULT_FOLDER, and the
                        // activity closes right away.
                        FolderSelectActivity.this.setResult(RESULT_OK, intent);
                        FolderSelectActivity.this.finish();
                    }
                });
            }
        }

        public void add(Folder data) {
            // List index 0 maps to adapter position 1, just below the add row, so that is the
            // position reported as inserted.
            _folders.add(0, data);
            notifyItemInserted(1);
        }

        public void setFolders(List<Folder> folders) {
            // Keeps the caller's list itself, so later add calls insert into that same list
            // object.
            _folders = folders;
            notifyDataSetChanged();
        }
    }
    //endregion

    private RecyclerView _list;
    private ProgressBar _progress;
    private Adapter _adapter;
    private FoldersTask _task;

    /**
     * Folder id that cannot be chosen; -1 when the caller passed none.
     */
    private long _disabledId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_folder_select);

        _disabledId = getIntent().getLongExtra(EXTRA_DISABLED_ID, -1);
        picoBtn().setVisible(false, false);

        // initViews must run before startTask because onTaskComplete uses _adapter and _progress.
        initViews();
        startTask();
    }

    private void initViews() {
        _list = findViewById(R.id.lstMain);
        _progress = findViewById(R.id.progress);

        _adapter = new Adapter();
        LinearLayoutManager manager = new LinearLayoutManager(this);

        _list.setAdapter(_adapter);
        _list.setLayoutManager(manager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelTask();
    }

    private void startTask() {
        // Ensures only one task at a time reports to this activity.
        cancelTask();

        _task = new FoldersTask(this, DataManager.Type.UserCollections);
        _task.setOnTaskCompleteListener(this);
        _task.executeOnThreadPool();
    }

    private void cancelTask() {
        if (_task != null) {
            _task.cancel(false);
            // The reference is dropped so a later cancelTask or startTask does not act on this
            // task again.
            _task = null;
        }
    }

    private void tryAddCollection(String name) {
        try {
            // The insert runs directly in this call; on any exception, the error is logged, a
            // toast is shown, and the list is left unchanged.
            Folder inserted = UserDataManager.get(this).insertCollection(name);
            _adapter.add(inserted);
        } catch (Exception e) {
            // String.valueOf turns a null exception message into "null", so Log.e always gets a
            // string.
            Log.e("Cube-" + getClass().getSimpleName(), String.valueOf(e.getMessage()));
            Toast.makeText(this, R.string.save_collection_failure, Toast.LENGTH_LONG).show();
        }
    }

    private void showNewCollectionDialog() {
        TextInputDialog.OnActionListener listener = new TextInputDialog.OnActionListener() {
            @Override
            public void onOK(String text) {
                // The dialog text is passed on as entered; no trimming or empty check happens
                // here.
                tryAddCollection(text);
            }

            @Override
            public void onCancel() {}
        };

        TextInputDialog dialog = new TextInputDialog(this, R.string.collection_name, listener);
        dialog.show();
    }

    @Override
    public void onTaskComplete(List<Folder> result, int code) {
        // Any nonzero code is treated as failure, leaving only the add row; the progress bar is
        // hidden in both cases.
        if (code != 0) {
            // TODO: Error handling
            _adapter.setFolders(new ArrayList<Folder>());
        } else {
            _adapter.setFolders(result);
        }
        _progress.setVisibility(View.GONE);
    }

    @Override
    public void onFetchAdjustedColor(LAB lab) {

    }

    //region NewCollectionViewHolder class

    private static final class NewCollectionViewHolder extends RecyclerView.ViewHolder {
        public final CircleCard btnAdd;

        public NewCollectionViewHolder(View v) {
            super(v);
            btnAdd = v.findViewById(R.id.btnAdd);
        }
    }
    //endregion

    //region CollectionViewHolder class

    private static final class CollectionViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imgDelete;
        public final TextView lblTitle;
        public final TextView lblSubtitle;

        public CollectionViewHolder(View v) {
            super(v);
            imgDelete = v.findViewById(R.id.imgDelete);
            lblTitle = v.findViewById(R.id.lblTitle);
            lblSubtitle = v.findViewById(R.id.lblSubtitle);
        }
    }
    //endregion
}
