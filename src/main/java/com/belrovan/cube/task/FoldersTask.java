/*
 * Loads the folders of the given DataManager types in one background call. The varargs array is
 * stored as passed and handed to DataManager, and failures reach the listener as ERROR_EXCEPTION.
 */
package com.belrovan.cube.task;

import android.content.Context;

import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.swatch.Folder;

import java.util.List;

public final class FoldersTask extends CallbackTask<List<Folder>> {
    private final Context _context;
    private final DataManager.Type[] _types;

    public FoldersTask(Context context, DataManager.Type... types) {
        _context = context;
        _types = types;
    }

    @Override
    protected final List<Folder> doInBackground() throws Exception {
        return DataManager.getFolders(_context, _types);
    }
}
