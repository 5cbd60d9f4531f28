/*
 * Computes paint matches for a swatch against the collections chosen in settings, then stores them
 * with the given cache date: user-owned swatches go through UserDataManager, and any other swatch
 * receives them directly. The task returns no result, so listeners learn the outcome only from the
 * error code and the updated swatch.
 */
package com.belrovan.cube.task;

import android.content.Context;

import com.belrovan.cube.data.PaintMatcher;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.UserDataManager;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Match;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;

import java.util.List;

public final class MatchesTask extends CallbackTask<Void> {
    private final Context _context;
    private final Swatch _swatch;
    private final long _cacheDate;

    public MatchesTask(Context context, Swatch swatch, long cacheDate) {
        _context = context;
        _swatch = swatch;
        _cacheDate = cacheDate;
    }

    @Override
    protected final Void doInBackground() throws Exception {
        List<Folder> collections = SettingsManager.getMatchCollections(_context);
        List<Match> matches = PaintMatcher.get(_context).matches(_swatch, collections);

        // The cast assumes every swatch owned by User is a UserSwatch; otherwise the
        // ClassCastException ends as ERROR_EXCEPTION.
        if (_swatch.owner() == Folder.Owner.User) {
            UserDataManager.get(_context).updateSwatchMatches((UserSwatch)_swatch, matches, _cacheDate);
        }
        else {
            _swatch.setMatches(matches, _cacheDate);
        }

        return null;
    }
}
