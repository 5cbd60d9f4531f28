/*
 * Shows a title bar with a menu button; tapping its search button turns the bar into a search box.
 * Typing is debounced: each text change cancels the pending search, then reposts it after
 * SEARCH_DELAY, or at once when the box is empty. The single listener receives the current text
 * through onSearch. Cancel clears the text, which itself triggers an immediate empty search, then
 * restores the title bar and hides the keyboard.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrovan.cube.R;
import com.belrovan.cube.util.UIUtils;

public final class SearchToolbar extends FrameLayout implements TextWatcher {
    public interface OnActionListener {
        void onMenuClick();
        void onSearch(String searchTerm);
    }

    /**
     * Debounce window in milliseconds, passed to postDelayed.
     */
    private static final int SEARCH_DELAY = 500;

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
     * view.
     */
    private final Handler _handler = new Handler();

    private OnActionListener _listener;

    private View _btnMenu;
    private TextView _lblTitle;
    private View _btnSearch;
    private View _lblSearch;
    private ImageView _imgSearch;
    private View _laySearch;
    private EditText _txtSearch;
    private View _btnCancel;


    /*
     * Constructors
     */

    public SearchToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Init
        this.init();

        // Bind Listeners
        _btnMenu.setOnClickListener(_btnMenu_click);
        // Listener fields are field initialisers, which run before this constructor body, so none
        // of them is null when bound here.
        _btnSearch.setOnClickListener(_btnSearch_click);
        _imgSearch.setOnClickListener(_imgSearch_click);
        // Registering this view as the TextWatcher sends every edit, including setText(null),
        // through onTextChanged.
        _txtSearch.addTextChangedListener(this);
        _btnCancel.setOnClickListener(_btnCancel_click);
    }

    /*
     * Initialization
     */

    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(this.getContext());
        inflater.inflate(R.layout.view_search_toolbar, this, true);

        _btnMenu = this.findViewById(R.id.btnMenu);
        _lblTitle = this.findViewById(R.id.lblTitle);
        _btnSearch = this.findViewById(R.id.btnSearch);
        _lblSearch = this.findViewById(R.id.lblSearch);
        _imgSearch = this.findViewById(R.id.imgSearch);
        _laySearch = this.findViewById(R.id.laySearch);
        _txtSearch = this.findViewById(R.id.txtSearch);
        _btnCancel = this.findViewById(R.id.btnCancel);
    }

    /*
     * Search Mode
     */

    private void enterSearchMode() {
        // Keep toolbar size
        ViewGroup.LayoutParams params = getLayoutParams();
        // Pins the layout height to the current measured height, so the toolbar does not shrink
        // when the menu and title are hidden.
        params.height = getHeight();

        // Hide left side
        _btnMenu.setVisibility(GONE);
        _lblTitle.setVisibility(GONE);

        // Hide right side
        _btnSearch.setEnabled(false);
        _lblSearch.setVisibility(GONE);

        // Show search box
        _laySearch.setVisibility(VISIBLE);
    }

    private void exitSearchMode() {
        // Show left side
        _btnMenu.setVisibility(VISIBLE);
        _lblTitle.setVisibility(VISIBLE);

        // Show search button
        _btnSearch.setEnabled(true);
        _lblSearch.setVisibility(VISIBLE);

        // Hide search box
        _laySearch.setVisibility(GONE);
    }

    /*
     * Properties
     */

    public final void setOnActionListener(final OnActionListener listener) {
        _listener = listener;
    }

    /*
     * Listeners
     */

    private final OnClickListener _btnMenu_click = new OnClickListener() {
        @Override
        public final void onClick(final View view) {
            if (_listener != null) {
                _listener.onMenuClick();
            }
        }
    };

    private final OnClickListener _btnSearch_click = new OnClickListener() {
        @Override
        public final void onClick(final View view) {
            // Enter search mode
            enterSearchMode();

            // Focus search box
            _txtSearch.requestFocus();

            // Show keyboard
            UIUtils.showKeyboard(_txtSearch);
        }
    };

    private final OnClickListener _imgSearch_click = new OnClickListener() {
        @Override
        public final void onClick(final View view) {
            // Clearing the text runs onTextChanged with an empty box, which swaps the icon back
            // and posts an immediate empty search.
            _txtSearch.setText(null);
        }
    };

    private final OnClickListener _btnCancel_click = new OnClickListener() {
        @Override
        public final void onClick(final View view) {
            // Exit search mode
            _txtSearch.setText(null);
            // The text is cleared before leaving search mode, so the listener receives an empty
            // search as the box closes.
            exitSearchMode();

            // Hide keyboard
            UIUtils.hideKeyboard(_txtSearch);
        }
    };

    private final Runnable _searchRunnable = new Runnable() {
        @Override
        public final void run() {
            if (_listener != null) {
                // Reads the box when the runnable runs, so after the debounce the listener gets
                // the latest text rather than the text that scheduled it.
                _listener.onSearch(_txtSearch.getText().toString());
            }
        }
    };

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // While there is text the icon becomes a close mark; its click handler clears the box.
        _imgSearch.setImageResource(_txtSearch.length() > 0 ? R.drawable.ic_close : R.drawable.ic_search);

        // Removing any pending run first means only the last edit within the window triggers a
        // search. For example, three letters typed 200 ms apart give a single onSearch call 500 ms
        // after the third letter.
        _handler.removeCallbacks(_searchRunnable);
        if (_txtSearch.length() > 0) {
            _handler.postDelayed(_searchRunnable, SEARCH_DELAY);
        }
        else {
            _handler.post(_searchRunnable);
        }
    }

    @Override
    public final void afterTextChanged(final Editable s) {
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }
}
