/*
 * Shows a list of collections as one header row (a Category) followed by Folder rows.
 * setCollections builds a single mixed list of Objects with the Category at index 0, and
 * getItemViewType picks each row's layout and holder by checking whether the item is a Category.
 * Row clicks and delete-button clicks go to the OnActionListener set through
 * setOnCollectionClickListener. delete(int) removes by adapter position, which counts the header
 * row.
 */
package com.belrovan.cube.ui.activity.collections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovan.cube.R;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.paletteApi.PaletteApi;
import com.belrovan.cube.ui.view.CircleCard;
import com.belrovan.cube.ui.view.TagView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class CollectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for Category items; every other item in _items is bound as TYPE_COLLECTION and
     * cast to Folder.
     */
    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_COLLECTION = 1;

    public static final class Category implements Serializable {
        public final String name;
        /**
         * -1 means no icon: bindCategoryView then hides the image view instead of setting one.
         */
        public final int imgId;

        public Category(String n) {
            this(n, -1);
        }

        public Category(String n, int id) {
            name = n;
            imgId = id;
        }
    }

    public interface OnActionListener {
        void onCollectionClick(Folder data);
        /**
         * position is the holder's adapter position at click time, which counts the header row, so
         * it can be passed straight to delete(int).
         */
        void onCollectionDeleteClick(Folder data, int position);
    }

    /**
     * Only one of three conditions for showing the delete button; bindCollectionView also checks
     * the folder's owner and id.
     */
    private final boolean _showDelete;

    private OnActionListener _listener;
    /**
     * Stays null until setCollections; after that index 0 holds the Category and every later index
     * holds a Folder.
     */
    private List<Object> _items;

    public CollectionsAdapter(boolean showDelete) {
        _showDelete = showDelete;
    }

    /**
     * Reports 0 while nothing is loaded, so the RecyclerView never asks getItemViewType for a
     * position in the null list.
     */
    @Override public int getItemCount() { return (_items != null) ? _items.size() : 0; }

    //region ViewHolder methods

    private static final class CategoryViewHolder extends RecyclerView.ViewHolder {
        public final TextView lbl;
        public final CircleCard img;

        public CategoryViewHolder(View v) {
            super(v);
            lbl = v.findViewById(R.id.lbl);
            img = v.findViewById(R.id.img);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return _items.get(position) instanceof Category ? TYPE_CATEGORY : TYPE_COLLECTION;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = R.layout.item_collection;
        if (viewType == TYPE_CATEGORY) layout = R.layout.item_category;

        // The layout is chosen first so one inflate call serves both holder types; an unknown type
        // still inflates item_collection before the switch throws.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        switch (viewType) {
            case TYPE_CATEGORY:
                return new CategoryViewHolder(v);
            case TYPE_COLLECTION:
                return new CollectionViewHolder(v);
            default:
                throw new RuntimeException("Invalid type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the type stored on the holder when it was created rather than asking the item
        // again, so the cast below matches the layout the holder was built for.
        int viewType = holder.getItemViewType();

        switch (viewType) {
            case TYPE_CATEGORY:
                bindCategoryView((CategoryViewHolder)holder, position);
                break;
            case TYPE_COLLECTION:
                bindCollectionView((CollectionViewHolder)holder, position);
                break;
        }
    }

    private void bindCategoryView(CategoryViewHolder holder, int position) {
        Category data = (Category)_items.get(position);
        holder.lbl.setText(data.name);
        if (data.imgId != -1) {
            holder.img.setIcon(data.imgId);
            holder.img.setVisibility(View.VISIBLE);
        } else {
            holder.img.setVisibility(View.GONE);
        }
    }

    private void bindCollectionView(CollectionViewHolder holder, int position) {
        Folder data = (Folder)_items.get(position);
        holder.lblTitle.setText(data.name);
        holder.lblSubtitle.setText(data.category);

        // Three conditions must all hold: the adapter was built with showDelete, the folder is
        // user-owned, and its id is nonzero. For example, a user folder with id 0 gets no delete
        // button.
        boolean showDeleteBtn = _showDelete && data.owner == Folder.Owner.User && data.id != 0;
        holder.imgDelete.setVisibility(showDeleteBtn ? View.VISIBLE : View.GONE);

        holder.subscriptionPill.setVisibility(data.isPantone() ? View.VISIBLE : View.GONE);
        if (data.isPantone()) {
            PaletteApi pantoneApi = PaletteApi.get(holder.itemView.getContext());
            // The label reflects the permission state at bind time; it changes only when the row
            // is bound again.
            holder.subscriptionPill.setText(pantoneApi.hasPantonePermission() ? R.string.subscribed : R.string.subscription);
        }

        // The listener is replaced on every bind because holders are recycled; it captures this
        // bind's Folder, not the position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_listener != null) {
                    _listener.onCollectionClick(data);
                }
            }
        });

        if (showDeleteBtn) {
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_listener != null) {
                        // Reads the position at click time rather than the bound position, so rows
                        // removed since binding do not shift the reported index.
                        _listener.onCollectionDeleteClick(data, holder.getAdapterPosition());
                    }
                }
            });
        } else {
            // A recycled holder may still carry the listener from a row that showed the button, so
            // it is cleared here.
            holder.imgDelete.setOnClickListener(null);
        }
    }
    //endregion

    public void setOnCollectionClickListener(OnActionListener v) {
        _listener = v;
    }

    public void setCollections(Category category, List<Folder> folders) {
        // Replaces the list on every call, so earlier deletions are dropped; folders start at
        // index 1 because the category takes index 0.
        _items = new ArrayList<>();
        _items.add(category);
        for (Folder folder : folders) {
            _items.add(folder);
        }

        notifyDataSetChanged();
    }

    //region Delete methods

    public void delete(int index) {
        // index is an adapter position with the header at 0; setCollections must have run first,
        // since _items is null before that.
        _items.remove(index);
        notifyItemRemoved(index);
    }

    //endregion

    //region CollectionViewHolder class

    private static final class CollectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView lblTitle;
        public final TextView lblSubtitle;
        public final ImageView imgDelete;
        public final TagView subscriptionPill;

        public CollectionViewHolder(View v) {
            super(v);
            lblTitle = v.findViewById(R.id.lblTitle);
            lblSubtitle = v.findViewById(R.id.lblSubtitle);
            imgDelete = v.findViewById(R.id.imgDelete);
            subscriptionPill = v.findViewById(R.id.tagView);
        }
    }
    //endregion
}
