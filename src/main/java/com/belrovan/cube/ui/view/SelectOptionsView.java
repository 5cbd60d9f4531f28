/*
 * Holds three action buttons (share, add and delete) inflated from one layout, each passing its
 * click to a single optional listener. Visibility can be set per button or for all three at once.
 * When init finishes, all three are hidden without animation. The listener is read at click time,
 * so it can be set or replaced at any point.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrovan.cube.R;

public final class SelectOptionsView extends LinearLayout {
    private OnActionListener _listener;

    private CircleCard _btnShare;
    private CircleCard _btnAdd;
    private CircleCard _btnDelete;

    /*
     * Constructors
     */

    public SelectOptionsView(final Context context) {
        // Both constructors run the same init, so views built in code and views built from XML get
        // the same buttons and listeners.
        super(context);
        init();
    }

    public SelectOptionsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /*
     * Initialization
     */

    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(this.getContext());
        inflater.inflate(R.layout.view_select_options, this, true);

        _btnShare = this.findViewById(R.id.btnShare);
        _btnAdd = this.findViewById(R.id.btnAdd);
        _btnDelete = this.findViewById(R.id.btnDelete);

        // Each click reads _listener at the moment it happens, so a listener set after init is
        // still used; while it is null, clicks do nothing.
        _btnShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (_listener != null) {
                    _listener.onShareClick();
                }
            }
        });
        _btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (_listener != null) {
                    _listener.onAddClick();
                }
            }
        });
        _btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (_listener != null) {
                    _listener.onDeleteClick();
                }
            }
        });

        // Default UI
        setVisible(false, false);
    }

    /*
     * Interface
     */

    public final void setVisible(final boolean visible, final boolean animated) {
        // Applies the same flags to each button in turn; the per-button setters let callers show
        // only some of them.
        setShareVisible(visible, animated);
        setAddVisible(visible, animated);
        setDeleteVisible(visible, animated);
    }

    public final void setShareVisible(final boolean visible, final boolean animated) {
        _btnShare.setVisible(visible, animated);
    }

    public final void setAddVisible(final boolean visible, final boolean animated) {
        _btnAdd.setVisible(visible, animated);
    }

    public final void setDeleteVisible(final boolean visible, final boolean animated) {
        _btnDelete.setVisible(visible, animated);
    }

    /**
     * Treats the add button's first child as a TextView; the cast fails if that child is anything
     * else.
     */
    public final void setAddText(final int textResId) {
        ((TextView)_btnAdd.getChildAt(0)).setText(textResId);
    }

    public final void setOnActionListener(final OnActionListener listener) {
        _listener = listener;
    }

    /**
     * Callbacks for the three buttons, one method per button.
     */
    public interface OnActionListener {
        void onShareClick();
        void onAddClick();
        void onDeleteClick();
    }
}
