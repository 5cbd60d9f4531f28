/*
 * Loads the address from the launching intent into a web view.
 */
package com.belrovan.cube.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrovan.cube.R;

/**
 * Shows the web page named by the "extraUrl" extra.
 */
public final class WebActivity extends BaseActivity {

    public static final String EXTRA_URL = "extraUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_web);

        WebView webView = findViewById(R.id.webView);
        // A plain WebViewClient keeps followed links inside this view rather than handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
