package com.telsanex.foodreporter.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telsanex.android.ui.activity.BaseActivity;
import com.telsanex.foodreporter.R;

/**
 * Shows the page of the "url" extra: forgotten password, terms, a challenge's page.
 */
public class WebviewInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_webview;
    }
}
