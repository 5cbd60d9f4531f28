/*
 * Toolbar that shows a title and subtitle and can switch into a search field whose text is
 * reported to an OnActionListener after a pause. The constructor inflates the layout, attaches the
 * click and text listeners and applies the XML attributes. The search button swaps the text block
 * for the input row, and cancel clears the field and swaps back. Each text change cancels the
 * pending search runnable on the shared Handler and posts it again: after a delay when there is
 * text, at once when the field is empty.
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

@SuppressWarnings({"WeakerAccess", "unused"})
public final class LargeToolbar extends FrameLayout implements TextWatcher {

    // Debounce time in milliseconds after the last keystroke. Typing 'a' and then 'b' within 500
    // ms gives one onSearch("ab") 500 ms after the 'b'.
    private static final int SEARCH_DELAY = 500;

    private View _layText;
    private TextView _lblTitle;
    private TextView _lblSubtitle;
    private View _btnSearch;
    private View _lblSearch;
    private ImageView _imgSearch;
    private View _laySearch;
    private EditText _txtSearch;
    private View _btnCancel;

    // Bound to the looper of the thread that builds the view, so the search runnable runs on that
    // thread.
    private final Handler _handler = new Handler();
    private OnActionListener _listener;

    public LargeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        // These listener fields are initialised before the constructor body runs, so they are not
        // null here. init() must come first because the views are found there.
        _btnSearch.setOnClickListener(_btnSearch_click);
        _imgSearch.setOnClickListener(_imgSearch_click);
        _txtSearch.addTextChangedListener(this);
        _btnCancel.setOnClickListener(_btnCancel_click);

        // The search button shows by default.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LargeToolbar);
        if (attributes.hasValue(R.styleable.LargeToolbar_toolbarTitle))
            _lblTitle.setText(attributes.getString(R.styleable.LargeToolbar_toolbarTitle));
        else
            _lblTitle.setText(null);
        if (attributes.hasValue(R.styleable.LargeToolbar_toolbarSubtitle))
            _lblSubtitle.setText(attributes.getString(R.styleable.LargeToolbar_toolbarSubtitle));
        else
            _lblSubtitle.setText(null);
        _btnSearch.setVisibility(attributes.getBoolean(R.styleable.LargeToolbar_toolbarShowSearch, true) ? VISIBLE : GONE);
        attributes.recycle();
    }

    private void init() {
        final Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.view_large_toolbar, this, true);

        _layText = findViewById(R.id.layText);
        _lblTitle = findViewById(R.id.lblTitle);
        _lblSubtitle = findViewById(R.id.lblSubtitle);
        _btnSearch = findViewById(R.id.btnSearch);
        _lblSearch = findViewById(R.id.lblSearch);
        _imgSearch = findViewById(R.id.imgSearch);
        _laySearch = findViewById(R.id.laySearch);
        _txtSearch = findViewById(R.id.txtSearch);
        _btnCancel = findViewById(R.id.btnCancel);
    }

    private void enterSearchMode() {
        // Pins the current height into the layout params so that hiding the title block does not
        // shrink the toolbar. exitSearchMode leaves this fixed height in place.
        getLayoutParams().height = getHeight();
        _layText.setVisibility(GONE);
        final int padding = (int) MathUtils.dpToPx(getContext(), 20);
        // Disabled so that a second tap cannot enter search mode again while the field is open.
        _btnSearch.setEnabled(false);
        _btnSearch.setPadding(0, padding, (int) MathUtils.dpToPx(getContext(), 12), padding);
        _lblSearch.setVisibility(GONE);
        _laySearch.setVisibility(VISIBLE);
    }

    private void exitSearchMode() {
        _layText.setVisibility(VISIBLE);
        final int padding = (int) MathUtils.dpToPx(getContext(), 20);
        _btnSearch.setEnabled(true);
        _btnSearch.setPadding(padding, padding, padding, padding);
        _lblSearch.setVisibility(VISIBLE);
        _laySearch.setVisibility(GONE);
    }

    /* EVENTS: LISTENER ********************************/
    // ------------------------------------------------

    public interface OnActionListener {

        void onSearch(String keyword);
    }

    /* EVENTS: VIEW ************************************/
    // ------------------------------------------------

    private final OnClickListener _btnSearch_click = new OnClickListener() {
        @Override
        public void onClick(View v) {
            enterSearchMode();
            _txtSearch.requestFocus();
            UIUtils.showKeyboard(_txtSearch);
        }
    };

    private final OnClickListener _imgSearch_click = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the query, which fires onTextChanged and so an immediate empty search. The
            // icon then returns to the search glyph.
            _txtSearch.setText(null);
        }
    };

    private final OnClickListener _btnCancel_click = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing before leaving makes the listener receive an empty keyword, posted at once
            // because the field is empty.
            _txtSearch.setText(null);
            exitSearchMode();
            UIUtils.hideKeyboard(_txtSearch);
        }
    };

    /* EVENTS: TEXT WATCHER ****************************/
    // ------------------------------------------------

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Do nothing */ }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // While text is present, the trailing icon acts as a clear button.
        _imgSearch.setImageResource(_txtSearch.length() > 0 ? R.drawable.ic_close : R.drawable.ic_search);
        _handler.removeCallbacks(_searchRunnable);
        // An empty field skips the delay, but post still runs the search on a later loop pass
        // rather than inline.
        if (_txtSearch.length() > 0)
            _handler.postDelayed(_searchRunnable, SEARCH_DELAY);
        else
            _handler.post(_searchRunnable);
    }

    @Override
    public void afterTextChanged(Editable s) { /* Do nothing */ }

    private final Runnable _searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the field when it runs, not when it was posted, so only the latest text is
            // sent. Nothing happens if no listener is set.
            if (_listener != null) _listener.onSearch(_txtSearch.getText().toString());
        }
    };

    /* PUBLIC METHODS **********************************/
    // ------------------------------------------------

    public void setTitle(String title) {
        _lblTitle.setText(title);
    }

    public void setSubtitle(String subtitle) {
        _lblSubtitle.setText(subtitle);
    }

    public void setOnActionListener(OnActionListener listener) {
        _listener = listener;
    }
}
