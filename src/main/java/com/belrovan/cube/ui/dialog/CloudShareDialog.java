/*
 * Uploads a list of swatches and shows the returned share link, with buttons to copy or share it.
 * The constructor checks the network first: when online it starts LinkGenerateTask, which runs the
 * upload through AWSUtils; when offline it shows an error at once. A result code of 0 logs the
 * share to analytics and swaps the loader for the link. Any other code shows a generic failure
 * message. The copy and share buttons read the text of _lblLink, so they act on whatever link is
 * currently displayed.
 */
package com.belrovan.cube.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.belrovan.cube.R;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.task.CallbackTask;
import com.belrovan.cube.util.AWSUtils;
import com.belrovan.cube.util.AppUtils;
import com.belrovan.cube.util.FBAnalytics;
import com.belrovan.cube.util.NetUtils;
import com.belrovan.cube.util.ShareUtils;

import java.util.List;

public final class CloudShareDialog extends Dialog {
    //----------------------------------------------------------------------------------------------
    private final View                  _layLoader, _layLink;
    private final TextView              _lblFailure, _lblLink;
    private final LottieAnimationView   _loader;
    private final View                  _btnCopy, _lblCopied, _btnShare;
    /**
     * The same list is read by the background upload and later by the analytics call when the
     * upload succeeds.
     */
    private final List<Swatch>          _swatches;
    //----------------------------------------------------------------------------------------------

    //region << Constructor >>
    //----------------------------------------------------------------------------------------------
    public CloudShareDialog(final Context context, List<Swatch> swatches)
    {
        super(context, R.style.AppTheme_Dialog);
        setContentView(R.layout.dialog_cloud_share);
        //------------------------------------------------------------------------------------------
        //region << Init >>
        //------------------------------------------------------------------------------------------
        if (getWindow() != null) {
            // The slide-up animation and 50% dim are applied only when the dialog has a window.
            getWindow().getAttributes().windowAnimations = R.style.AppTheme_SlideUpDialogAnimation;
            getWindow().setDimAmount(0.5f);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        //------------------------------------------------------------------------------------------
        //region << UI >>
        //------------------------------------------------------------------------------------------
        _swatches   = swatches;
        //------------------------------------------------------------------------------------------
        _layLoader  = findViewById(R.id.layLoader);
        _lblFailure = findViewById(R.id.lblFailure);
        _loader     = findViewById(R.id.loader);
        _layLink    = findViewById(R.id.layLink);
        _lblLink    = findViewById(R.id.lblLink);
        _btnCopy    = findViewById(R.id.btnCopy);
        _btnShare   = findViewById(R.id.btnShare);
        _lblCopied  = findViewById(R.id.lblCopied);
        //------------------------------------------------------------------------------------------
        _btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v)
            {
                // The "copied" label is shown once and stays visible after that.
                AppUtils.copyToClipboard(context, _lblLink.getText().toString());
                _lblCopied.setVisibility(View.VISIBLE);
            }
        });
        //------------------------------------------------------------------------------------------
        _btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v)
            {
                // The link is sent as text, with the cloud_share_link string resource as the share
                // label.
                ShareUtils.shareText(context, R.string.cloud_share_link, _lblLink.getText().toString());
            }
        });
        //------------------------------------------------------------------------------------------
        //endregion
        //------------------------------------------------------------------------------------------
        if (NetUtils.isConnected(context)) startTask();
        else showError(R.string.no_internet_connection_found);
        //------------------------------------------------------------------------------------------
        //endregion
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << General Methods >>
    //----------------------------------------------------------------------------------------------
    private void startTask()
    {
        LinkGenerateTask task = new LinkGenerateTask();
        task.setOnTaskCompleteListener(new CallbackTask.OnTaskCompleteListener<String>() {
            @Override
            public final void onTaskComplete(String link, int code)
            {
                // 0 is the only code treated as success; any other code leads to the generic
                // failure message.
                if (code == 0) {
                    FBAnalytics.get(getContext()).logShareCloud(_swatches);
                    showLink(link);
                }
                else showError(R.string.cloud_share_failure_generic);
            }
        });
        task.executeOnThreadPool();
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << UI Methods >>
    //----------------------------------------------------------------------------------------------
    private void showLink(String link)
    {
        // The loader layout is hidden completely and the link layout takes its place.
        _layLoader.setVisibility(View.GONE);
        _layLink.setVisibility(View.VISIBLE);
        _lblLink.setText(link);
    }
    //----------------------------------------------------------------------------------------------
    private void showError(int rMsg)
    {
        // Only the animation is hidden, and INVISIBLE keeps its space, so the failure text appears
        // inside the loader layout.
        _loader.setVisibility(View.INVISIBLE);
        _lblFailure.setText(rMsg);
        _lblFailure.setVisibility(View.VISIBLE);
    }
    //----------------------------------------------------------------------------------------------
    //endregion

    //region << Task >>
    //----------------------------------------------------------------------------------------------
    private final class LinkGenerateTask extends CallbackTask<String> {
        @Override
        protected final String doInBackground() throws Exception {
        	// getContext() here belongs to the enclosing dialog, and the returned string is the
        	// link later given to showLink.
        	return AWSUtils.uploadShareColors(getContext(), _swatches);
        }
    }
    //----------------------------------------------------------------------------------------------
    //endregion
}
