/*
 * Loads the swatches of one folder through DataManager in the background. Instances come only from
 * the fromFolder factory, since the constructor is private, and a loading exception yields a null
 * result with ERROR_EXCEPTION.
 */
package com.belrovan.cube.task;

import android.content.Context;

import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Swatches;

public final class FolderTask extends CallbackTask<Swatches> {
    private final Context _context;
    private final Folder _folder;

    private FolderTask(Context context, Folder folder) {
        _context = context;
        _folder = folder;
    }

    public static FolderTask fromFolder(Context context, Folder folder) {
        return new FolderTask(context, folder);
    }

    @Override
    protected final Swatches doInBackground() throws Exception {
        return DataManager.getSwatches(_context, _folder);
    }
}
