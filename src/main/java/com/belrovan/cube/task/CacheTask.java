/*
 * Warms caches in the background: it first loads the official collection folders, discarding the
 * list, then asks ColorManager to cache. The listener receives only a null result and an error
 * code.
 */
package com.belrovan.cube.task;

import android.content.Context;

import com.belrovan.cube.color.ColorManager;
import com.belrovan.cube.data.DataManager;

public final class CacheTask extends CallbackTask<Void> {
    private final Context _context;

    public CacheTask(Context context) {
        _context = context;
    }

    @Override
    protected final Void doInBackground() throws Exception {
        DataManager.getFolders(_context, DataManager.Type.OfficialCollections);
        ColorManager.get(_context).cache();
        return null;
    }
}
