/*
 * Gives dialogs built on AlertDialog a common show path. A subclass provides createDialog, and
 * show builds a new AlertDialog on every call. If a layout was given, show attaches the single
 * content view inflated in the constructor, then displays the dialog and calls the onShow hook.
 * Subclasses read the context and that view through the two accessors.
 */
package com.belrovan.cube.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

public abstract class DialogEx {
    //----------------------------------------------------------------------------------------------
    private final Context _context;
    private final View    _view;
    //----------------------------------------------------------------------------------------------

    //region << con(str) >>
    //----------------------------------------------------------------------------------------------
    public DialogEx(Context context)
    {
        // With no layout, _view stays null: show skips setView, and all content comes from
        // createDialog.
        _context = context;
        _view    = null;
    }
    //----------------------------------------------------------------------------------------------
    public DialogEx(Context context, int layoutResId)
    {
        _context = context;
        // Inflated once with no parent, so the same view instance goes into every AlertDialog this
        // object shows, moved out of the one before.
        _view    = LayoutInflater.from(context).inflate(layoutResId, null, false);
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Methods >>
    //----------------------------------------------------------------------------------------------
    public final void show()
    {
        // A new dialog is built on every call, so settings that createDialog reads, such as a
        // cancel listener, are picked up fresh each time.
        AlertDialog dialog = createDialog(_context);
        //------------------------------------------------------------------------------------------
        if (_view != null)
        {
            // the view leaves the previous dialog's layout before joining this one
            if (_view.getParent() != null)
                ((ViewGroup) _view.getParent()).removeView(_view);
            dialog.setView(_view);
        }
        //------------------------------------------------------------------------------------------
        dialog.show();
        // onShow runs after dialog.show(), so subclasses work with a dialog that is already
        // displayed; AlertDialogEx binds its buttons here.
        onShow(dialog);
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Accessors >>
    //----------------------------------------------------------------------------------------------
    protected final Context context() { return _context; }
    //----------------------------------------------------------------------------------------------
    protected final View view() { return _view; }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Abstract >>
    //----------------------------------------------------------------------------------------------
    protected abstract AlertDialog createDialog(Context context);
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Virtual >>
    //----------------------------------------------------------------------------------------------
    protected void onShow(AlertDialog dialog) { }
    //----------------------------------------------------------------------------------------------
    //endregion
}
