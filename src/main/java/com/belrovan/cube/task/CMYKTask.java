/*
 * Fetches the CMYK values of one swatch from ColorManager on the shared task pool; an IOException
 * reaches the listener as ERROR_EXCEPTION with a null result.
 */
package com.belrovan.cube.task;

import android.content.Context;

import com.belrovan.cube.color.CMYK;
import com.belrovan.cube.color.ColorManager;
import com.belrovan.cube.data.swatch.Swatch;

import java.io.IOException;

public final class CMYKTask extends CallbackTask<CMYK> {
    private final Context _context;
    private final Swatch _swatch;

    public CMYKTask(Context context, Swatch swatch) {
        _context = context;
        _swatch = swatch;
    }

    @Override
    protected final CMYK doInBackground() throws IOException {
        return ColorManager.get(_context).getCMYK(_swatch);
    }
}
