/*
 * Switches one inflated layout between a progress indicator and a message box; showProgressBar and
 * showMessageBox each make exactly one of the two visible. Which setMessage or setImageMessage
 * overload was called last decides whether the message box shows text, an image or both. An
 * optional action button is shown or hidden separately, and its text and click handler are set
 * separately too.
 */
package com.belrovan.cube.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrovan.cube.R;

public final class ProgressView extends FrameLayout {
    private View _progressBar;
    private View _layMessage;
    private ImageView _imgMessage;
    private TextView _lblMessage;
    private Button _btnAction;

    public ProgressView(final Context context) {
        super(context);
        initialize();
    }

    public ProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();

        // The requested attribute array has a single entry, so index 0 below refers to
        // android:text, which presets the message label.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.text
        });

        if (a.hasValue(0)) {
            _lblMessage.setText(a.getString(0));
        }

        a.recycle();
    }

    private void initialize() {
        // Inflating with attachToRoot true adds the layout as a child of this view, so the lookups
        // that follow can find its parts.
        final LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_progress, this, true);

        _layMessage = this.findViewById(R.id.layMessage);
        _imgMessage = this.findViewById(R.id.imgMessage);
        _lblMessage = this.findViewById(R.id.lblMessage);
        _btnAction = this.findViewById(R.id.btnAction);
        _progressBar = this.findViewById(R.id.progressBar);
    }

    public final void showMessageBox() {
        _layMessage.setVisibility(VISIBLE);
        _progressBar.setVisibility(GONE);
    }

    public final void showProgressBar() {
        _layMessage.setVisibility(GONE);
        _progressBar.setVisibility(VISIBLE);
    }

    /**
     * Sets the button label and then shows the button; hideAction takes it out of the layout again
     * with GONE.
     */
    public final void showAction(final int actionResId) {
        _btnAction.setText(actionResId);
        _btnAction.setVisibility(VISIBLE);
    }

    public final void hideAction() {
        _btnAction.setVisibility(GONE);
    }

    /**
     * Resolves the resource to a string and reuses the text-only overload, so the image is hidden
     * here as well.
     */
    public final void setMessage(final int messageResId) {
        setMessage(getContext().getString(messageResId));
    }

    public final void setMessage(final String message) {
        _lblMessage.setText(message);
        _lblMessage.setVisibility(VISIBLE);
        _imgMessage.setVisibility(GONE);
    }

    /**
     * Unlike the other overloads, this one shows the label and the image together.
     */
    public final void setMessage(final int messageResId, final int imageResId) {
        _lblMessage.setText(messageResId);
        _imgMessage.setImageResource(imageResId);
        _lblMessage.setVisibility(VISIBLE);
        _imgMessage.setVisibility(VISIBLE);
    }

    public final void setImageMessage(final int imageResId) {
        _imgMessage.setImageResource(imageResId);
        _lblMessage.setVisibility(GONE);
        _imgMessage.setVisibility(VISIBLE);
    }

    /**
     * The listener is set directly on the action button and replaces any earlier one.
     */
    public final void setOnActionClickListener(final OnClickListener listener) {
        _btnAction.setOnClickListener(listener);
    }
}
