/*
 * A toolbar with an editable title and a subtitle that can switch into a search mode. Tapping the
 * search button hides the title block, shows the search row and opens the keyboard; cancel clears
 * the query, restores the title block and hides the keyboard. Every change to the query goes
 * through onTextChanged, which swaps the icon and schedules the one shared _searchRunnable on a
 * Handler. As a result, the listener gets at most one onSearch call per pause in typing.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrovan.cube.R;
import com.belrovan.cube.util.MathUtils;
import com.belrovan.cube.util.UIUtils;

public final class EditableLargeToolbar extends FrameLayout implements TextWatcher {

    /**
     * Each change restarts this window, so onSearch fires 500 ms after the last change to
     * non-empty text.
     */
    private static final int SEARCH_DELAY = 500; // milliseconds

    public interface OnActionListener {
        void onSearch(String query);
    }

    /**
     * Bound to the constructing thread's looper, so posted searches run on that thread and can
     * read the views.
     */
    private final Handler _handler = new Handler();
    private OnActionListener _listener;

    private View _layText;
    private EditText _txtTitle;
    private TextView _lblSubtitle;
    private View _btnSearch;
    private View _lblSearch;
    private ImageView _imgSearch;
    private View _laySearch;
    private EditText _txtSearch;
    private View _btnCancel;

    public EditableLargeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run first, because it assigns the views that the listener calls below use.
        init();

        _btnSearch.setOnClickListener(_btnSearch_click);
        _imgSearch.setOnClickListener(_imgSearch_click);
        _txtSearch.addTextChangedListener(this);
        _btnCancel.setOnClickListener(_btnCancel_click);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LargeToolbar);
        // Shares the LargeToolbar styleable; the search button shows by default.
        if (a.hasValue(R.styleable.LargeToolbar_toolbarSubtitle))
        { _lblSubtitle.setText(a.getString(R.styleable.LargeToolbar_toolbarSubtitle)); }
        else
        { _lblSubtitle.setText(null); }
        _btnSearch.setVisibility(a.getBoolean(R.styleable.LargeToolbar_toolbarShowSearch, true)
                ? VISIBLE
                : GONE);
        a.recycle();
    }

    private final View.OnClickListener _btnSearch_click = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            enterSearchMode();

            _txtSearch.requestFocus();
            UIUtils.showKeyboard(_txtSearch);
        }
    };

    private final OnClickListener _imgSearch_click = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Clearing the text triggers onTextChanged, which posts an immediate empty search and
            // switches the icon back to search.
            _txtSearch.setText(null);
        }
    };

    private final OnClickListener _btnCancel_click = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Clearing the text queues an empty search for the listener before the search row is
            // hidden.
            _txtSearch.setText(null);

            exitSearchMode();

            UIUtils.hideKeyboard(_txtSearch);
        }
    };

    private final Runnable _searchRunnable = new Runnable() {
        @Override
        public final void run() {
            if (_listener != null) {
                // The query is read when the runnable runs, not when it was posted, so the
                // listener gets the latest text.
                _listener.onSearch(_txtSearch.getText().toString());
            }
        }
    };

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_editable_large_toolbar, this, true);

        _layText = findViewById(R.id.layText);
        _txtTitle = findViewById(R.id.txtTitle);
        _lblSubtitle = findViewById(R.id.lblSubtitle);
        _btnSearch = findViewById(R.id.btnSearch);
        _lblSearch = findViewById(R.id.lblSearch);
        _imgSearch = findViewById(R.id.imgSearch);
        _laySearch = findViewById(R.id.laySearch);
        _txtSearch = findViewById(R.id.txtSearch);
        _btnCancel = findViewById(R.id.btnCancel);
    }

    private void enterSearchMode() {
        // Pins the current height in the layout params so that hiding the title block does not
        // shrink the toolbar.
        getLayoutParams().height = getHeight();

        _layText.setVisibility(GONE);

        // In search mode the button gets 20 dp top and bottom, 12 dp right and no left padding,
        // and it is disabled so another tap does nothing; exitSearchMode restores 20 dp on all
        // sides and re-enables it.
        int padding = (int)MathUtils.dpToPx(getContext(), 20);
        int paddingRight = (int)MathUtils.dpToPx(getContext(), 12);
        _btnSearch.setEnabled(false);
        _btnSearch.setPadding(0, padding, paddingRight, padding);
        _lblSearch.setVisibility(GONE);

        _laySearch.setVisibility(VISIBLE);
    }

    private void exitSearchMode() {
        _layText.setVisibility(VISIBLE);

        int padding = (int)MathUtils.dpToPx(getContext(), 20);
        _btnSearch.setEnabled(true);
        _btnSearch.setPadding(padding, padding, padding, padding);
        _lblSearch.setVisibility(VISIBLE);

        _laySearch.setVisibility(GONE);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // While text is present, the icon shows close, and tapping it clears the query through
        // _imgSearch_click.
        _imgSearch.setImageResource(_txtSearch.length() > 0
                ? R.drawable.ic_close
                : R.drawable.ic_search);

        // Dropping any pending search first keeps at most one queued, so a burst of typing
        // collapses into a single call.
        _handler.removeCallbacks(_searchRunnable);
        // Search right away once the text is cleared.
        if(_txtSearch.length() > 0) {
            _handler.postDelayed(_searchRunnable, SEARCH_DELAY);
        }else{
            _handler.post(_searchRunnable);
        }

    }

    @Override
    public final void afterTextChanged(Editable s) {}

    public final String title() {
        return _txtTitle.getText().toString();
    }

    public final void setTitle(String title) {
        _txtTitle.setText(title);
    }

    public final void setSubtitle(String text) {
        _lblSubtitle.setText(text);
    }

    public final void setTitleEditable(boolean editable) {
        // Disabling the field blocks edits, but title() still returns its current text.
        _txtTitle.setEnabled(editable);
    }

    public final void setOnActionListener(OnActionListener listener) {
        _listener = listener;
    }
}
