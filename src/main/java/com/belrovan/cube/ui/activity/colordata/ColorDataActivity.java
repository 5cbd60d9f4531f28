/*
 * Shows one swatch passed in under EXTRA_SWATCH: a coloured header with its name, a half-screen
 * colour block, its collection or creation date, a pager of paint matches, a pager of scene
 * previews and five groups of colour-harmony cards. onCreate finishes at once without that extra;
 * otherwise init wires the views and starts three background tasks (scene listing, match search,
 * harmony wheel) whose callbacks fill the pagers and cards on completion. A renamed user swatch is
 * saved through tryUpdateSwatch before going back or opening a comparison. Name, favourite and
 * delete changes are reported to the caller as RESULT_UPDATE or RESULT_DELETE with the swatch
 * under RESULT_SWATCH. Scrolling drives the header elevation, label fading and the one-time reveal
 * of each harmony group.
 */
package com.belrovan.cube.ui.activity.colordata;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.belrovan.cube.R;
import com.belrovan.cube.color.MatchedColorWheel;
import com.belrovan.cube.data.ComparePair;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.StateManager;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Folder.Owner;
import com.belrovan.cube.data.swatch.OfficialSwatch;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.task.CallbackTask;
import com.belrovan.cube.task.MatchesTask;
import com.belrovan.cube.ui.activity.BaseActivity;
import com.belrovan.cube.ui.activity.account.ChooseSubscriptionActivity;
import com.belrovan.cube.ui.activity.collections.FolderSelectActivity;
import com.belrovan.cube.ui.activity.comparecolors.SideBySideActivity;
import com.belrovan.cube.ui.dialog.DeleteConfirmDialog;
import com.belrovan.cube.ui.dialog.MatchCollectionsEditDialog;
import com.belrovan.cube.ui.view.CircleCard;
import com.belrovan.cube.ui.view.DynamicEditText;
import com.belrovan.cube.ui.view.VerticalScrollView;
import com.belrovan.cube.util.DateUtils;
import com.belrovan.cube.util.FBAnalytics;
import com.belrovan.cube.util.MathUtils;
import com.belrovan.cube.util.ShareUtils;
import com.belrovan.cube.util.UIUtils;

import java.util.List;

/**
 * Acts as its own scroll listener (header elevation, fading, harmony reveal), global layout
 * listener (one-time name sizing) and match-pager click listener.
 */
public final class ColorDataActivity extends BaseActivity
        implements VerticalScrollView.OnScrollListener, ViewTreeObserver.OnGlobalLayoutListener, MatchPagerAdapter.OnMatchClickListener {

    /**
     * RESULT_UPDATE is set after a rename or favourite toggle, RESULT_DELETE after a deletion;
     * both results carry the current swatch under this key.
     */
    public static final String RESULT_SWATCH    = "resultSwatch";
    public static final int RESULT_UPDATE       = 10;
    public static final int RESULT_DELETE       = 11;

    /**
     * Required extra; onCreate finishes the activity without building anything when it is absent.
     */
    public static final String EXTRA_SWATCH     = "extraSwatch";

    /**
     * Only a RESULT_OK reply to this request code adds the swatch to the returned folder.
     */
    private static final int REQUEST_FOLDER_SELECT  = 0;
    /**
     * Stagger step between cards of one harmony group: card i starts after i * 50, so the third
     * card (i = 2) waits 100.
     */
    private static final int HARMONY_ANI_DELAY      = 50;

    /**
     * Replaced by the object updateSwatchName returns, so later intents and results send the
     * renamed swatch.
     */
    private Swatch _swatch;

    private View _layBar;
    private DynamicEditText _txtName;
    private ViewGroup _layMenu;
    private View _btnDelete;
    private View _btnMore;
    private CircleCard _btnBookmark;

    private VerticalScrollView _scrollView;
    private View _layColor;
    private TextView _lblDate;
    private View _layCollection;
    private View _layMatch;
    private TextView _lblMatchPage;
    private ViewPager _matchPager;
    private MatchPagerAdapter _matchAdapter;
    private View _progressMatch;
    private View _imgNoMatches;
    private View _layVisualise;
    private TextView _lblVisualisePage;
    private ViewPager _visualisePager;
    private VisualisePagerAdapter _visualiseAdapter;

    /**
     * Fixed card counts per group (3, 3, 2, 3, 4); loadHarmonies indexes these by the position in
     * each result array.
     */
    private CardView[] _analogousViews;
    private CardView[] _triadicViews;
    private CardView[] _complementaryViews;
    private CardView[] _sComplementaryViews;
    private CardView[] _tetradicViews;

    /**
     * Kept in a field so onActivityResult can refresh its list after the subscription screen
     * returns.
     */
    private MatchCollectionsEditDialog _collectionDialog;

    /**
     * Filled with the scroll view's hit rect in init, then passed to getLocalVisibleRect, which
     * writes the visible part of the probed card into it.
     */
    private Rect _scrollRect = new Rect();
    /**
     * On the very first opening each menu button is moved to the more button's X before animating
     * out; afterwards it animates from where hiding left it.
     */
    private boolean _firstMoreOpening = true;
    /**
     * Makes onGlobalLayout resize the name text only once, on the first pass where the field has a
     * nonzero width.
     */
    private boolean _nameMeasured = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_color_data);

        // The swatch extra is read with a cast in init, so every init step depends on it being
        // present.
        if (getIntent().hasExtra(EXTRA_SWATCH)) {
            init();
        } else {
            finish();
        }
    }

    private void init() {
        _swatch = (Swatch) getIntent().getSerializableExtra(EXTRA_SWATCH);
        initViews();
        initBarLayout();
        initColorLayout();
        initMatchPager();
        initVisualisePager();
        loadHarmonies();

        // The scroll and layout listeners are attached after all views and adapters exist, because
        // their callbacks touch them.
        _scrollView.getHitRect(_scrollRect);
        _scrollView.setOnScrollListener(this);
        _scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // The colour block takes half the display height, e.g. 1920 px gives 960 px.
        _layColor.getLayoutParams().height = getWindowManager().getDefaultDisplay().getHeight() / 2;
        _layColor.setBackgroundColor(_swatch.sRgb());

        // Without matching support the whole match section is hidden and the scene section gets 30
        // dp top padding instead.
        if (!SettingsManager.getSupportsMatching()) {
            _layMatch.setVisibility(View.GONE);
            _layVisualise.setPadding(0, (int) MathUtils.dpToPx(this, 30), 0, 0);
        }
    }

    private void initViews() {
        _layBar = findViewById(R.id.layBar);
        // DynamicEditText wraps the EditText; every access to the field goes through text().
        _txtName = new DynamicEditText((EditText) findViewById(R.id.txtName));
        _layMenu = (ViewGroup) findViewById(R.id.layMenu);
        _btnDelete = findViewById(R.id.btnDelete);
        _btnMore = findViewById(R.id.btnMore);
        _btnBookmark = (CircleCard) findViewById(R.id.btnBookmark);

        _scrollView = (VerticalScrollView) findViewById(R.id.scrollView);
        _layColor = findViewById(R.id.layColor);
        _lblDate = (TextView) findViewById(R.id.lblDate);
        _layCollection = findViewById(R.id.layCollection);
        _layMatch = findViewById(R.id.layMatch);
        _lblMatchPage = (TextView) findViewById(R.id.lblMatchPage);
        _matchPager = (ViewPager) findViewById(R.id.matchPager);
        _progressMatch = findViewById(R.id.progressMatch);
        _imgNoMatches = findViewById(R.id.imgNoMatches);
        _layVisualise = findViewById(R.id.layVisualise);
        _lblVisualisePage = (TextView) findViewById(R.id.lblVisualisePage);
        _visualisePager = (ViewPager) findViewById(R.id.visualisePager);

        // The order of these ids is the order in which harmony results are assigned to cards.
        _analogousViews = new CardView[]{
                (CardView) findViewById(R.id.analogous1), (CardView) findViewById(R.id.analogous2),
                (CardView) findViewById(R.id.analogous3) };
        _triadicViews = new CardView[]{
                (CardView) findViewById(R.id.triadic1), (CardView) findViewById(R.id.triadic2),
                (CardView) findViewById(R.id.triadic3) };
        _complementaryViews = new CardView[]{
                (CardView) findViewById(R.id.complementary1), (CardView) findViewById(R.id.complementary2) };
        _sComplementaryViews = new CardView[]{
                (CardView) findViewById(R.id.sComplementary1), (CardView) findViewById(R.id.sComplementary2),
                (CardView) findViewById(R.id.sComplementary3) };
        _tetradicViews = new CardView[]{
                (CardView) findViewById(R.id.tetradic1), (CardView) findViewById(R.id.tetradic2),
                (CardView) findViewById(R.id.tetradic3), (CardView) findViewById(R.id.tetradic4) };
    }

    private void initBarLayout() {
        // The text colour resource comes from the swatch so labels contrast with its background.
        int textColor = ContextCompat.getColor(this, _swatch.textColorId());

        _layBar.setBackgroundColor(_swatch.sRgb());
        // User swatches show their own name and allow editing it; official swatches show a
        // read-only display title.
        _txtName.text().setText(_swatch.owner() == Owner.User ? _swatch.name : _swatch.displayTitle());
        _txtName.text().setTextColor(textColor);
        _txtName.text().setEnabled(_swatch.owner() == Owner.User);

        // Pantone official swatches hide the more menu; onAddClick and onShareClick also return
        // early for them.
        boolean pantone = (_swatch instanceof OfficialSwatch && ((OfficialSwatch) _swatch).isPantone());
        _btnMore.setVisibility(pantone ? View.GONE : View.VISIBLE);

        // Official swatches cannot be deleted or bookmarked; onBookmarkClick and tryDeleteSwatch
        // cast to UserSwatch.
        if (_swatch.owner() == Owner.Official) {
            _btnDelete.setVisibility(View.GONE);
            _btnBookmark.setVisibility(View.GONE);
        }

        updateNameViewMargin();
        updateBookmarkIcon();
    }

    private void initColorLayout() {
        int textColor = ContextCompat.getColor(this, _swatch.textColorId());
        TextView lblCollectionName, lblCollectionCategory;

        // Official swatches show collection name and category and hide the date; user swatches
        // show the formatted creation date and hide the collection block.
        if (_swatch.owner() == Owner.Official) {
            lblCollectionName = (TextView) findViewById(R.id.lblCollectionName);
            lblCollectionCategory = (TextView) findViewById(R.id.lblCollectionCategory);

            OfficialSwatch officialSwatch = (OfficialSwatch) _swatch;
            lblCollectionName.setText(officialSwatch.collectionName);
            lblCollectionCategory.setText(officialSwatch.collectionCategory);
            lblCollectionName.setTextColor(textColor);
            lblCollectionCategory.setTextColor(textColor);

            // A null or empty category collapses its label with GONE.
            boolean hasCategory = (officialSwatch.collectionCategory != null
                    && !officialSwatch.collectionCategory.isEmpty());
            int categoryVisibility = (hasCategory) ? View.VISIBLE : View.GONE;

            lblCollectionCategory.setVisibility(categoryVisibility);
            _lblDate.setVisibility(View.GONE);
        } else {
            UserSwatch userSwatch = (UserSwatch) _swatch;
            _lblDate.setText(DateUtils.getDateString(userSwatch.creationDate,
                    getString(R.string.date_color_data)));
            _lblDate.setTextColor(textColor);
            _layCollection.setVisibility(View.GONE);
        }
    }

    private void initMatchPager() {
        // Each page change refreshes the "x of y" label for the match pager.
        _matchAdapter = new MatchPagerAdapter(_swatch, this);
        _matchPager.setAdapter(_matchAdapter);
        _matchPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateMatchPageIndicator(position);
                updateVisualiseBackground(position);
            }
        });

        // Runs after the adapter is set, because updateMatchPager may be called directly when
        // cached matches are used.
        loadMatches();
    }

    private void initVisualisePager() {
        // Lists the scene files in the assets folder off the main thread; the callback builds the
        // adapter and resets the indicator to page 1.
        CallbackTask<String[]> task = new CallbackTask<String[]>() {
            @Override
            protected String[] doInBackground() throws Exception {
                return getAssets().list(VisualisePagerAdapter.SCENES_DIR);
            }
        };
        task.setOnTaskCompleteListener(new CallbackTask.OnTaskCompleteListener<String[]>() {
            @Override
            public void onTaskComplete(final String[] result, int taskId) {
                // An adapter that already exists is reused instead of rebuilt.
                if (_visualiseAdapter == null) {
                    // The regex strips only the last extension, e.g. "room.v2.png" becomes
                    // "room.v2"; with no drawable of that name getIdentifier returns 0.
                    _visualiseAdapter = new VisualisePagerAdapter(result, new VisualisePagerAdapter.OnVisualiseClickListener() {
                        @Override
                        public void onVisualiseClick(int position, int color) {
                            // Each scene asset has a drawable of the same name for the single-scene screen.
                            ColorDataActivity.this.onVisualiseClick(getResources().getIdentifier(
                                    result[position].replaceFirst("\\.[^.]*$", ""), "drawable", getPackageName()), color);
                        }
                    });
                }
                _visualisePager.setAdapter(_visualiseAdapter);
                // The adapter tints every scene with the swatch's sRGB colour.
                _visualiseAdapter.setColor(_swatch.sRgb());
                updateVisualisePageIndicator(0);
                updateVisualiseBackground(0);

                _visualisePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        updateVisualisePageIndicator(position);
                    }
                });
            }
        });
        task.executeOnThreadPool();
    }

    /**
     * Matches are recomputed when none are cached, when the swatch's cache date differs from the
     * paint database timestamp (e.g. 100 vs 120), or when any selected collection is a user
     * collection; otherwise the cached list is shown at once.
     */
    private void loadMatches() {
        List<Folder> collections = SettingsManager.getMatchCollections(this);
        boolean containsUserCollection = Folder.containsUser(collections);
        long lastModified = StateManager.getPaintDbLastModified(this);

        boolean matchesCached = (_swatch.matches() != null
                && _swatch.cacheDate() == lastModified);

        if (!matchesCached || containsUserCollection) {
            // While the task runs only the spinner is visible; updateMatchPager hides it again in
            // both of its branches.
            _matchPager.setVisibility(View.INVISIBLE);
            _progressMatch.setVisibility(View.VISIBLE);
            _imgNoMatches.setVisibility(View.GONE);

            MatchesTask task = new MatchesTask(this, _swatch, lastModified);
            // The callback result is Void; updateMatchPager reads the new list back through
            // _swatch.matches().
            task.setOnTaskCompleteListener(new CallbackTask.OnTaskCompleteListener<Void>() {
                @Override
                public void onTaskComplete(Void result, int taskId) {
                    updateMatchPager(true);
                }
            });
            task.executeOnThreadPool();
        } else {
            updateMatchPager(false);
        }
    }

    /**
     * End margin is one FAB size plus 16 dp, doubled for user swatches; e.g. 56 px plus 32 px at
     * 2x density gives 88 px, or 176 px for a user swatch.
     */
    private void updateNameViewMargin() {
        int margin = (int) (getResources().getDimensionPixelSize(R.dimen.fab_size_1)
                + MathUtils.dpToPx(this, 16));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) _txtName.text().getLayoutParams();
        layoutParams.setMarginEnd(margin);
        if (_swatch.owner() == Owner.User) {
            layoutParams.setMarginEnd(layoutParams.getMarginEnd() + margin);
        }
    }

    /**
     * Filled heart for a favourite, outlined heart otherwise.
     */
    private void updateBookmarkIcon() {
        int resId = (_swatch.isFavorite())
                ? R.drawable.ic_heart_filled
                : R.drawable.ic_heart_border;
        _btnBookmark.setIcon(resId);
    }

    /**
     * Positions are 0-based, so page 0 of 4 reads as 1 of 4; requires _swatch.matches() to be
     * non-null.
     */
    private void updateMatchPageIndicator(int position) {
        _lblMatchPage.setText(getString(R.string.x_of_x,
                position + 1, _swatch.matches().size()));
    }

    private void updateVisualiseBackground(int position) {
    }

    private void updateVisualisePageIndicator(int position) {
        _lblVisualisePage.setText(getString(R.string.x_of_x,
                position + 1, _visualiseAdapter.getCount()));
    }

    /**
     * matchesChanged is true after a fresh search; the adapter receives its negation and the value
     * itself as separate flags.
     */
    private void updateMatchPager(boolean matchesChanged) {
        // Null and empty match lists both show the no-matches image and hide the pager and its
        // label.
        if (_swatch.matches() == null || _swatch.matches().isEmpty()) {
            _lblMatchPage.setVisibility(View.INVISIBLE);
            _matchPager.setVisibility(View.INVISIBLE);
            _imgNoMatches.setVisibility(View.VISIBLE);
        } else {
            _matchAdapter.setMatches(_swatch.matches(), !matchesChanged, matchesChanged);
            // Keeps every match page alive; e.g. 5 matches give a limit of 4.
            _matchPager.setOffscreenPageLimit(_matchAdapter.getCount() - 1);
            _matchPager.setCurrentItem(0);

            _lblMatchPage.setVisibility(View.VISIBLE);
            _matchPager.setVisibility(View.VISIBLE);
            _imgNoMatches.setVisibility(View.GONE);

            updateMatchPageIndicator(0);
            updateVisualiseBackground(0);
        }
        _progressMatch.setVisibility(View.GONE);
    }

    /**
     * Builds the harmony wheel off the main thread; the callback gives result pair i to card i of
     * each group.
     */
    private void loadHarmonies() {
        CallbackTask<MatchedColorWheel> task = new CallbackTask<MatchedColorWheel>() {
            @Override protected MatchedColorWheel doInBackground() throws Exception {
                return new MatchedColorWheel(ColorDataActivity.this, _swatch);
            }
        };
        task.setOnTaskCompleteListener(new CallbackTask.OnTaskCompleteListener<MatchedColorWheel>() {
            @Override
            public void onTaskComplete(MatchedColorWheel result, int taskId) {
                ComparePair[] analogous = result.getAnalogous();
                ComparePair[] triadic = result.getTriadic();
                ComparePair[] complementary = result.getComplementary();
                ComparePair[] sComplementary = result.getSplitComplementary();
                ComparePair[] tetradic = result.getTetradic();

                for (int i = 0; i < analogous.length; i++)
                    updateHarmonyView(_analogousViews[i], analogous[i]);
                for (int i = 0; i < triadic.length; i++)
                    updateHarmonyView(_triadicViews[i], triadic[i]);
                for (int i = 0; i < complementary.length; i++)
                    updateHarmonyView(_complementaryViews[i], complementary[i]);
                for (int i = 0; i < sComplementary.length; i++)
                    updateHarmonyView(_sComplementaryViews[i], sComplementary[i]);
                for (int i = 0; i < tetradic.length; i++)
                    updateHarmonyView(_tetradicViews[i], tetradic[i]);
            }
        });
        task.executeOnThreadPool();
    }

    /**
     * A missing card is skipped.
     */
    private void updateHarmonyView(final CardView view, ComparePair comparison) {
        if (view == null)
            return;

        final Swatch swatch;
        // swatch2 is the card's colour when present; otherwise swatch1 is used, carrying the
        // no-match text as its name into the comparison screen.
        comparison.swatch1.name = getString(R.string.no_harmony_match_found);
        swatch = (comparison.swatch2 != null ? comparison.swatch2 : comparison.swatch1);

        view.setCardBackgroundColor(swatch.sRgb());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving first matters: tryUpdateSwatch replaces _swatch, so the intent below
                // sends the renamed swatch.
                if (_swatch.owner() == Owner.User && hasNameChanged())
                    tryUpdateSwatch();

                Intent intent = new Intent(ColorDataActivity.this, SideBySideActivity.class);
                intent.putExtra(SideBySideActivity.EXTRA_REF_SWATCH, _swatch);
                intent.putExtra(SideBySideActivity.EXTRA_COM_SWATCH, swatch);
                intent.putExtra(SideBySideActivity.EXTRA_DISABLE_RESCAN, true);
                intent.putExtra(SideBySideActivity.EXTRA_HIDE_MATCH_PERCENT, true);

                startContentTransitionActivity(intent);
            }
        });
    }

    private void share() {
        // The share is logged to analytics before the share sheet is started.
        FBAnalytics.get(this).logShareEmail(_swatch);
        ShareUtils.shareSwatch(this, _swatch);
    }

    /**
     * Quantity 1 selects the singular message, which is then formatted with the folder name; any
     * exception from the insert shows the failure text.
     */
    private void tryAddSwatchToFolder(Folder folder) {
        String resultText;
        try {
            UserDataManager.get(this).insertSwatch(_swatch, folder.id);
            resultText = getResources().getQuantityString(R.plurals.add_folder_swatch_success, 1);
        } catch (Exception e) {
            resultText = getResources().getQuantityString(R.plurals.add_folder_swatch_failure, 1);
        }
        resultText = String.format(resultText, folder.name);
        Toast.makeText(this, resultText, Toast.LENGTH_LONG).show();
    }

    /**
     * On success the stored swatch replaces _swatch and the caller is told RESULT_UPDATE; on
     * failure _swatch keeps its old name and an error toast is shown.
     */
    private void tryUpdateSwatch() {
        try {
            _swatch = UserDataManager.get(this).updateSwatchName((UserSwatch) _swatch, name());
            setResult(RESULT_UPDATE, createResultIntent());
        } catch (Exception e) {
            Log.e("Cube-" + getClass().getSimpleName(), String.valueOf(e.getMessage()));
            Toast.makeText(this, R.string.save_swatch_failure, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * deleteSwatch reports success as a boolean; only on true does the activity finish with the
     * delete exit animation, which must follow finish().
     */
    private void tryDeleteSwatch() {
        boolean deleted = UserDataManager.get(this).deleteSwatch(((UserSwatch) _swatch).id);

        if (deleted) {
            setResult(RESULT_DELETE, createResultIntent());
            finish();
            overridePendingTransition(0, R.anim.delete);
        } else {
            String resultText = getResources().getQuantityString(R.plurals.delete_swatch_failure, 1);
            Toast.makeText(this, resultText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Target X is slot widths left of the more button; e.g. more at 900, width 100, 16 dp = 32 px
     * gives slot 132, so index 1 ends at 768.
     */
    private void showMenuButton(View button, int index) {
        float spaceDelta = MathUtils.dpToPx(this, 16);
        float slotWidth = _btnMore.getWidth() + spaceDelta;
        float startX = _btnMore.getX();
        float endX = startX - slotWidth * index;

        // The last button moved (index childCount - 3) is pulled right by slot - its width - its
        // end padding, plus one more slot for official swatches; e.g. index 2, width 100, padding
        // 10: 636 + 22 = 658, or 790 if official.
        if (index == _layMenu.getChildCount() - 3) {
            if (_swatch.owner() == Owner.Official) {
                endX += slotWidth;
            }
            endX += slotWidth - button.getWidth() - button.getPaddingEnd();
        }

        if (_firstMoreOpening)
            button.setX(startX);
        button.setVisibility(View.VISIBLE);
        // Clearing the listener stops a pending hide animation's end callback from making a
        // just-shown button invisible.
        button.animate().setListener(null).x(endX);
    }

    private void hideMenuButtons(final View button) {
        // The button becomes INVISIBLE only after it has slid back to the more button's X.
        button.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                button.setVisibility(View.INVISIBLE);
            }
        }).x(_btnMore.getX());
    }

    private void showDeleteConfirmDialog() {
        DeleteConfirmDialog.OnDeleteClickListener listener = new DeleteConfirmDialog.OnDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                tryDeleteSwatch();
            }
        };

        DeleteConfirmDialog dialog = new DeleteConfirmDialog(this, R.string.delete_swatch, listener);
        dialog.show();
    }

    /**
     * Carries whatever _swatch currently holds, including a name changed by tryUpdateSwatch.
     */
    private Intent createResultIntent() {
        Intent i = new Intent();
        i.putExtra(RESULT_SWATCH, _swatch);
        return i;
    }

    private String name() {
        return _txtName.text().getText().toString();
    }

    /**
     * An empty field against a null name counts as unchanged; "Blue" against null, or "" against
     * "Blue", counts as changed.
     */
    private boolean hasNameChanged() {
        if (name().length() == 0 && _swatch.name == null)
            return false;
        else
            return !name().equals(_swatch.name);
    }

    /**
     * Hides the keyboard, swaps the name field with the menu buttons and moves every menu child
     * except the last two; the delete button is skipped for official swatches, where it stays
     * hidden.
     */
    private void setMoreOpen(boolean opening) {
        UIUtils.hideKeyboard(_txtName.text());
        _txtName.text().setVisibility(opening ? View.INVISIBLE : View.VISIBLE);
        _btnMore.setVisibility(!opening ? View.VISIBLE : View.INVISIBLE);
        for (int i = 0; i < _layMenu.getChildCount() - 2; i++) {
            final View button = _layMenu.getChildAt(i);
            if (_swatch.owner() == Owner.Official && button == _btnDelete)
                continue;
            if (opening)
                showMenuButton(button, i);
            else
                hideMenuButtons(button);
        }
        _firstMoreOpening = false;
    }

    @Override
    public void onGlobalLayout() {
        // A zero width means the field has not been laid out yet, so the text size is updated on
        // the first laid-out pass; the flag makes later passes do nothing.
        if (!_nameMeasured && _txtName.text().getWidth() > 0) {
            _nameMeasured = true;
            _txtName.updateTextSize();
        }
    }

    @Override
    public void onBackPressed() {
        // The pending rename is saved before the base class finishes, so setResult takes effect.
        if (_swatch.owner() == Owner.User && hasNameChanged())
            tryUpdateSwatch();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A folder picked with RESULT_OK is added to; a subscription reply refreshes the open
        // collections dialog whatever its result code.
        if (requestCode == REQUEST_FOLDER_SELECT && resultCode == Activity.RESULT_OK) {
            Folder folder = (Folder) data.getSerializableExtra(FolderSelectActivity.RESULT_FOLDER);
            tryAddSwatchToFolder(folder);
        } else if (requestCode == ChooseSubscriptionActivity.REQUEST_SUB) {
            if (_collectionDialog != null) {
                _collectionDialog.updateList();
            }
        }
    }

    public void onMoreOpenClick(View v) {
        setMoreOpen(true);
    }

    public void onMoreCloseClick(View v) {
        setMoreOpen(false);
    }

    public void onDeleteClick(View v) {
        showDeleteConfirmDialog();
    }

    public void onAddClick(View v) {
        // Pantone swatches cannot be added to folders.
        if (_swatch instanceof OfficialSwatch && ((OfficialSwatch) _swatch).isPantone())
            return;

        Intent intent = new Intent(this, FolderSelectActivity.class);
        // A user swatch's own folder is passed as disabled in the picker.
        if (_swatch.owner() == Owner.User) {
            intent.putExtra(FolderSelectActivity.EXTRA_DISABLED_ID, ((UserSwatch) _swatch).folderId);
        }
        startActivityForResult(intent, REQUEST_FOLDER_SELECT);
    }

    public void onShareClick(View v) {
        if (_swatch instanceof OfficialSwatch && ((OfficialSwatch) _swatch).isPantone())
            return;

        share();
    }

    public void onBookmarkClick(View v) {
        try {
            // Toggles the favourite flag; then the result is set and the icon is redrawn from
            // _swatch.isFavorite().
            UserDataManager.get(this).updateSwatchFavorite((UserSwatch) _swatch, !_swatch.isFavorite());
            setResult(RESULT_UPDATE, createResultIntent());
            updateBookmarkIcon();
        } catch (Exception e) {
            Log.i("Cube-" + getClass().getSimpleName(), String.valueOf(e.getMessage()));
            Toast.makeText(this, R.string.save_swatch_failure, Toast.LENGTH_LONG).show();
        }
    }

    public void onColorClick(View v) {
        Intent intent = new Intent(this, ColorActivity.class);
        intent.putExtra(ColorActivity.EXTRA_SWATCH, _swatch);
        startActivity(intent);
    }

    /**
     * Only a positive dismissal saves the chosen collections and reloads matches and harmonies;
     * any exception while building the dialog is only logged.
     */
    public void onEditClick(View v) {
        try {
            _collectionDialog = new MatchCollectionsEditDialog(this);
            _collectionDialog.setOnDismissListener((collections, positiveResult) -> {
                if (positiveResult) {
                    SettingsManager.saveMatchCollections(ColorDataActivity.this, collections);
                    loadMatches();
                    loadHarmonies();
                }
            });
            _collectionDialog.setOnLockedPantoneCollectionClickListener(new MatchCollectionsEditDialog.OnLockedPantoneCollectionListener() {
                @Override
                public void showNewsDialog() {
                    ColorDataActivity.this.showNewsDialog();
                }
            });
            _collectionDialog.show();
        } catch (Exception e) {
            Log.e("Cube-" + getClass().getSimpleName(), String.valueOf(e.getMessage()));
        }
    }

    /**
     * A pending rename is saved first so the reference swatch carries the new name; title scanning
     * is enabled only for user swatches.
     */
    @Override
    public void onMatchClick(OfficialSwatch match) {
        if (_swatch.owner() == Owner.User && hasNameChanged())
            tryUpdateSwatch();

        Intent intent = new Intent(this, SideBySideActivity.class);
        intent.putExtra(SideBySideActivity.EXTRA_REF_SWATCH, _swatch);
        intent.putExtra(SideBySideActivity.EXTRA_COM_SWATCH, match);
        intent.putExtra(SideBySideActivity.EXTRA_SCAN_MATCH_TITLES, _swatch.owner() == Owner.User);
        intent.putExtra(SideBySideActivity.EXTRA_DISABLE_RESCAN, true);
        startContentTransitionActivity(intent);
    }

    /**
     * resId is 0 when no drawable matches the scene file name.
     */
    public void onVisualiseClick(int resId, int filterColor) {
        Intent intent = new Intent(this, VisualiseActivity.class);
        intent.putExtra(VisualiseActivity.EXTRA_IMG_ID, resId);
        intent.putExtra(VisualiseActivity.EXTRA_COLOR, filterColor);
        startActivity(intent);
    }

    @Override
    public void onScroll(int scrollY, VerticalScrollView.Direction direction) {
        // The header gets elevation once its bottom reaches the colour block's bottom, e.g.
        // scrollY 900 + bar 120 = 1020 ≥ 960.
        int barBottom = scrollY + _layBar.getHeight();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            _layBar.setElevation(barBottom >= _layColor.getHeight() ? elevation() : 0);
        }

        final float topAlpha = 0.3f;
        // Date fade: distance to the header over twice the label height, capped at 1, minus 0.3;
        // top 800, bar 600, height 50 gives 1 − 0.3 = 0.7, bar 750 gives 0.5 − 0.3 = 0.2.
        float alpha = (float) (_lblDate.getTop() - barBottom) / (_lblDate.getHeight() * 2);
        alpha = Math.min(alpha, 1);
        alpha -= topAlpha;
        _lblDate.setAlpha(alpha);

        // The collection block fades over its own height with no cap; e.g. top 900, bar 820,
        // height 80 gives 1.0.
        alpha = (float)(_layCollection.getTop() - barBottom) / _layCollection.getHeight();
        _layCollection.setAlpha(alpha);

        onHarmonyScroll();
    }

    /**
     * Reveals a harmony group with staggered animations when its probe card is INVISIBLE and
     * partly on screen; probes are card 0 for analogous, 1 for triadic, complementary and
     * split-complementary, and 2 for tetradic.
     */
    private void onHarmonyScroll() {
        if (_analogousViews[0].getVisibility() == View.INVISIBLE
                && _analogousViews[0].getLocalVisibleRect(_scrollRect)) {
            for (int i = 0; i < _analogousViews.length; i++) {
                UIUtils.animateIn(_analogousViews[i], R.anim.fade_in_overshoot, i * HARMONY_ANI_DELAY);
            }
        }
        if (_triadicViews[1].getVisibility() == View.INVISIBLE
                && _triadicViews[1].getLocalVisibleRect(_scrollRect)) {
            for (int i = 0; i < _triadicViews.length; i++) {
                UIUtils.animateIn(_triadicViews[i], R.anim.fade_in_overshoot, i * HARMONY_ANI_DELAY);
            }
        }
        if (_complementaryViews[1].getVisibility() == View.INVISIBLE
                && _complementaryViews[1].getLocalVisibleRect(_scrollRect)) {
            for (int i = 0; i < _complementaryViews.length; i++) {
                UIUtils.animateIn(_complementaryViews[i], R.anim.fade_in_overshoot, i * HARMONY_ANI_DELAY);
            }
        }
        if (_sComplementaryViews[1].getVisibility() == View.INVISIBLE
                && _sComplementaryViews[1].getLocalVisibleRect(_scrollRect)) {
            for (int i = 0; i < _sComplementaryViews.length; i++) {
                UIUtils.animateIn(_sComplementaryViews[i], R.anim.fade_in_overshoot, i * HARMONY_ANI_DELAY);
            }
        }
        if (_tetradicViews[2].getVisibility() == View.INVISIBLE
                && _tetradicViews[2].getLocalVisibleRect(_scrollRect)) {
            for (int i = 0; i < _tetradicViews.length; i++) {
                UIUtils.animateIn(_tetradicViews[i], R.anim.fade_in_overshoot, i * HARMONY_ANI_DELAY);
            }
        }
    }

    /**
     * Opens the scene picker tinted with this swatch's sRGB colour.
     */
    public void onTempClick(View v) {
        Intent intent = new Intent(this, VisualiseSelectActivity.class);
        intent.putExtra(VisualiseSelectActivity.EXTRA_COLOR, _swatch.sRgb());
        startActivity(intent);
    }
}
