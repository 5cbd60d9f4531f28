/*
 * Lets the user pick which official and user collections are used for matching. It loads the
 * folders, marks each one selected if it appears in the saved match collections, and sorts
 * selected folders first. A RecyclerView row toggles a folder's isSelected and sets a changed
 * flag. When the dialog is dismissed, the listener receives the selected folders and that flag.
 * Pantone folders can be toggled only with Pantone permission; otherwise a tap asks the listener
 * to show the news dialog.
 */
package com.belrovan.cube.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovan.cube.R;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.ui.view.TagView;
import com.belrovan.cube.ui.view.TintImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MatchCollectionsEditDialog extends DialogEx {
    private final RecyclerView _list;
    private final Adapter _listAdapter;
    /**
     * Receives the selection and the changed flag on dismiss; it may be null.
     */
    private OnDismissListener _listener;
    /**
     * Becomes true on the first toggle and stays true, even if the row is toggled back to its
     * first state.
     */
    private boolean _changed = false;
    private OnLockedPantoneCollectionListener _pantoneClickListener;
    private List<Folder> _folders;

    /**
     * Throws whatever the DataManager and SettingsManager lookups in initFolders throw.
     */
    public MatchCollectionsEditDialog(Context c) throws Exception {
        super(c, R.layout.dialog_match_collections_edit);
        // This must run before the sort, because the comparator reads the isSelected flags that
        // initFolders sets.
        initFolders();
        Collections.sort(_folders, new Comparator<Folder>() {
            @Override
            public int compare(Folder lhs, Folder rhs) {
                // Selected folders come before unselected ones, and ties fall back to Folder's own
                // compareTo ordering.
                if (lhs.isSelected && !rhs.isSelected)
                    return -1;
                else if (!lhs.isSelected && rhs.isSelected)
                    return 1;
                else
                    return lhs.compareTo(rhs);
            }
        });

        _list = view().findViewById(R.id.list);
        _list.setLayoutManager(new LinearLayoutManager(c));
        _listAdapter = new Adapter();
        _list.setAdapter(_listAdapter);
    }

    private void initFolders() throws Exception {
        List<Folder> folders = DataManager.getFolders(context(), DataManager.Type.OfficialCollections, DataManager.Type.UserCollections);
        List<Folder> folderList = new ArrayList<>();
        for (Folder folder : folders) {
            folderList.add(folder);
        }
        _folders = folderList;

        // Membership is tested with contains, so it depends on how Folder defines equality.
        List<Folder> matchCollections = SettingsManager.getMatchCollections(context());
        for (Folder folder : _folders) {
            folder.isSelected = matchCollections.contains(folder);
        }
    }

    @Override
    protected AlertDialog createDialog(Context context) {
        // Reports the selection each time the dialog closes, whether or not anything changed.
        DialogInterface.OnDismissListener dismissListener = dialog -> {
            if (_listener != null)
                _listener.onDismiss(selectedFolders(), _changed);
        };
        return new AlertDialog.Builder(context)
                .setOnDismissListener(dismissListener)
                .create();
    }

    private List<Folder> selectedFolders() {
        List<Folder> list = new ArrayList<>();

        // Collects the folders by isSelected alone, so the list keeps the sort order and ignores
        // Pantone permission.
        for (Folder f : _folders)
            if (f.isSelected) list.add(f);

        return list;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        _listener = listener;
    }

    public void setOnLockedPantoneCollectionClickListener(OnLockedPantoneCollectionListener listener) {
        _pantoneClickListener = listener;
    }

    /**
     * Rebinds every row, which recomputes the Pantone permission for each one.
     */
    public void updateList() {
        _listAdapter.notifyDataSetChanged();
    }

    public interface OnDismissListener {
        void onDismiss(List<Folder> list, boolean changed);
    }

    public interface OnLockedPantoneCollectionListener {
        void showNewsDialog();
    }

    private final class Adapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(MatchCollectionsEditDialog.this.context())
                    .inflate(R.layout.item_match_collection, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Folder folder = _folders.get(position);
            // True for any non-Pantone folder, and true for a Pantone folder only when PaletteApi
            // reports the permission.
            boolean hasPermissions = !folder.isPantone() || PaletteApi.get(holder.itemView.getContext()).hasPantonePermission();

            // A Pantone folder flagged selected but lacking permission is drawn unchecked.
            holder.imgCheck.setImageResource(folder.isSelected && hasPermissions ?
                    R.drawable.ic_check_box_checked :
                    R.drawable.ic_check_box_unchecked);
            holder.imgCheck.tintWithRes(folder.isSelected && hasPermissions ? R.color.blue : R.color.text_main_2);
            holder.lbl.setText(folder.fullName());

            holder.imgUser.setVisibility(folder.owner == Folder.Owner.User ? View.VISIBLE : View.GONE);
            holder.subscriptionPill.setVisibility(folder.isPantone() ? View.VISIBLE : View.GONE);
            if (folder.isPantone())
                holder.subscriptionPill.setText(hasPermissions ? R.string.subscribed : R.string.subscription);
            // The click handler captures hasPermissions as it was at bind time, until the row is
            // bound again.
            holder.itemView.setOnClickListener(v -> {
                if (hasPermissions) {
                    folder.isSelected = !folder.isSelected;
                    _changed = true;
                    // Uses the holder's current adapter position rather than the position it was
                    // bound at.
                    notifyItemChanged(holder.getAdapterPosition());
                } else if (_pantoneClickListener != null) {
                    _pantoneClickListener.showNewsDialog();
                }
            });
        }

        @Override
        public int getItemCount() {
            return _folders.size();
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        public final TintImageView imgCheck;
        public final TextView lbl;
        public final ImageView imgUser;
        public final TagView subscriptionPill;

        public ViewHolder(View v) {
            super(v);

            imgCheck = v.findViewById(R.id.imgCheck);
            lbl = v.findViewById(R.id.lbl);
            imgUser = v.findViewById(R.id.imgUser);

            subscriptionPill = v.findViewById(R.id.tagView);
        }
    }
}
