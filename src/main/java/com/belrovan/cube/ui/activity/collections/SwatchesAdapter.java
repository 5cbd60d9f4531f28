/*
 * Shows swatches as SwatchView rows and keeps two lists: the full _swatches and _filteredSwatches,
 * which holds the members that pass _filters in the same order. updateFilters rebuilds the
 * filtered list, and adapter positions always index it. Changes either edit both lists and notify
 * one position for animation, or change the full list and then rebuild with a full refresh. In
 * select mode, taps toggle each swatch's isSelected flag and the _selectedSwatches list; otherwise
 * they go to the listener. Each bind starts a MatchesTask when the swatch has no matches or they
 * were cached for another _dbLastModified.
 */
package com.belrovan.cube.ui.activity.collections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovan.cube.data.Filters;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.Swatches;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.task.MatchesTask;
import com.belrovan.cube.ui.view.SwatchView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SwatchesAdapter extends RecyclerView.Adapter<SwatchesAdapter.ViewHolder> {
    public interface OnActionListener {
        void onSwatchClick(Swatch swatch);
        /**
         * Carries no argument; the listener reads the current selection through
         * selectedSwatches().
         */
        void onSwatchSelect();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final SwatchView swatchView;

        public ViewHolder(View v) {
            super(v);
            // The cast holds because onCreateViewHolder creates a SwatchView as the item's root
            // view.
            swatchView = (SwatchView)v;
        }
    }

    /**
     * Null until setSwatches; isLoaded and both item counts depend on this.
     */
    private Swatches _swatches;
    private Swatches _filteredSwatches = new Swatches();
    /**
     * Compared with each swatch's cacheDate to decide whether its matches are stale; 0 until
     * setDbLastModified is called.
     */
    private long _dbLastModified;
    private Filters _filters = new Filters();
    private boolean _isSelectMode = false;
    /**
     * Filter changes do not touch this list, so it can hold swatches that are currently filtered
     * out.
     */
    private List<Swatch> _selectedSwatches = new ArrayList<>();

    private OnActionListener _listenerAction;

    public SwatchesAdapter() {
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        SwatchView view = new SwatchView(context);
        return new SwatchesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // position indexes the filtered list, not the full one.
        final Swatch swatch = _filteredSwatches.items.get(position);
        holder.swatchView.setSwatch(swatch);

        // Listeners are set again on every bind because holders are recycled and the captured
        // swatch changes.
        initializeListeners(holder, swatch);
        loadMatches(holder, swatch);
    }

    private void initializeListeners(final ViewHolder holder, final Swatch swatch) {
        holder.swatchView.colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is read at click time, so a mode switch takes effect even on rows that
                // have not been rebound.
                if (_isSelectMode) {
                    toggleSwatchSelect(holder, swatch);
                    if (_listenerAction != null) _listenerAction.onSwatchSelect();
                } else {
                    if (_listenerAction != null) _listenerAction.onSwatchClick(swatch);
                }
            }
        });
    }

    private void loadMatches(final ViewHolder holder, final Swatch swatch) {
        // Skips when matches exist and were cached at the current modification time. For example,
        // cacheDate 100 with _dbLastModified 100 skips; after setDbLastModified(200), the next
        // bind starts a task.
        if (swatch.matches() != null && swatch.cacheDate() == _dbLastModified) return;

        MatchesTask task = new MatchesTask(holder.itemView.getContext(), swatch, _dbLastModified);
        task.executeOnThreadPool();
    }

    //region Add/replace/delete

    public void addSwatch(Swatch swatch) {
        // Requires a loaded adapter. The swatch always goes to the front of the full list, but it
        // appears in the filtered list only if it passes the filter.
        _swatches.items.add(0, swatch);

        if (_filters.isInFilter(swatch)) {
            _filteredSwatches.items.add(0, swatch);
            notifyItemInserted(0);
        }
    }

    public void replaceSwatchNoAnim(UserSwatch swatch) {
        // Rebuilds the filtered list because the replacement may pass or fail the filter
        // differently.
        _swatches.replace(swatch);

        updateFilters();
        notifyDataSetChanged();
    }

    public void deleteSelectedSwatches() {
        for (Swatch swatch : _selectedSwatches) {
            // Only user-owned swatches are deleted, and that owner check is what makes the
            // UserSwatch cast valid.
            if (swatch.owner() == Folder.Owner.User) {
                deleteSwatchAnim(((UserSwatch)swatch).id);
            }
        }

        // Cleared after the loop rather than inside it, so the list is not changed while it is
        // being iterated.
        _selectedSwatches.clear();
    }

    public void deleteSwatchAnim(long swatchId) {
        _swatches.delete(swatchId);

        // The returned index is the position in the filtered list, which is what the removal
        // animation needs; -1 when the filter hides the swatch.
        int deleteIndex = _filteredSwatches.delete(swatchId);
        if (deleteIndex != -1) notifyItemRemoved(deleteIndex);
    }

    public void deleteSwatchNoAnim(long swatchId) {
        // Rebuilds the whole filtered list instead of locating the one removed position.
        _swatches.delete(swatchId);

        updateFilters();
        notifyDataSetChanged();
    }

    //endregion

    //region Select/deselect

    public void selectAll() {
        // Acts only when loaded and in select mode; it selects only the swatches that pass the
        // filter, and skips ones already selected so none is added twice.
        if (!isLoaded() || !_isSelectMode) return;

        for (Swatch swatch : _filteredSwatches.items) {
            if (!swatch.isSelected) {
                swatch.isSelected = true;
                _selectedSwatches.add(swatch);
            }
        }

        notifyDataSetChanged();
    }

    private void toggleSwatchSelect(ViewHolder holder, Swatch swatch) {
        swatch.isSelected = !swatch.isSelected;
        // Rebinds the view so the new selection state shows at once.
        holder.swatchView.setSwatch(swatch);

        if (swatch.isSelected) _selectedSwatches.add(swatch);
        else {
            // By identity: captured swatches with the same name and code are equal to each other.
            for (Iterator<Swatch> i = _selectedSwatches.iterator(); i.hasNext(); )
                if (i.next() == swatch) i.remove();
        }
    }

    //endregion

    private void updateFilters() {
        // Cleared before the null check, so with no data loaded the filtered list ends up empty.
        _filteredSwatches.items.clear();
        if (_swatches == null) return;

        for (int i = 0; i < _swatches.items.size(); ++i) {
            Swatch curSwatch = _swatches.items.get(i);
            if (_filters.isInFilter(curSwatch)) {
                _filteredSwatches.items.add(curSwatch);
            }
        }
    }

    public int getUnfilteredItemCount() {
        // Size of the full list, ignoring filters; 0 before setSwatches.
        return isLoaded() ? _swatches.items.size() : 0;
    }

    @Override
    public int getItemCount() {
        return isLoaded() ? _filteredSwatches.items.size() : 0;
    }

    public boolean isLoaded() {
        return _swatches != null;
    }

    public @Nullable Swatches swatches() {
        return _swatches;
    }

    public void setSwatches(Swatches swatches) {
        // Keeps the caller's object, so addSwatch and the delete methods change it directly.
        _swatches = swatches;
        updateFilters();
        notifyDataSetChanged();
    }

    public List<Swatch> selectedSwatches() {
        return _selectedSwatches;
    }

    public void setDbLastModified(long value) {
        // Refreshes only on a real change; the refresh rebinds visible rows, which runs
        // loadMatches again with the new time.
        if (value != _dbLastModified) {
            _dbLastModified = value;
            notifyDataSetChanged();
        }
    }

    public Filters filters() { return _filters; }

    public void setTypeFilters(List<Filters.Type> typeFilters) {
        // The filters are updated first so that updateFilters builds the list with the new
        // settings.
        _filters.setTypeFilters(typeFilters);
        updateFilters();
        notifyDataSetChanged();
    }

    public void setTextFilter(String textFilter) {
        _filters.setTextFilter(textFilter);
        updateFilters();
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return _isSelectMode;
    }

    public void setSelectMode(boolean isSelect) {
        // Returns early when the mode is unchanged, so no refresh and no clearing happens.
        if (_isSelectMode == isSelect) return;

        _isSelectMode = isSelect;

        // The mode is stored even before data is loaded; only the clearing and refresh wait for
        // the data.
        if (!isLoaded()) return;

        if (!_isSelectMode) {
            _selectedSwatches.clear();

            // Clears the flag on every swatch in the full list, including ones currently filtered
            // out.
            for (Swatch swatch : _swatches.items) {
                swatch.isSelected = false;
            }
        }

        notifyDataSetChanged();
    }

    public void setOnActionListener(OnActionListener listener) {
        _listenerAction = listener;
    }
}
