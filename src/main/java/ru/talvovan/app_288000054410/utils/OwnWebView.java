package ru.talvovan.app_288000054410.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The app's WebView for its web pages and web services: scripts and their local storage on,
 * pages fitted to the screen width with zoom by gesture and no zoom buttons.
 */
public class OwnWebView extends WebView {

    public OwnWebView(Context context) {
        super(context);
        init();
    }

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OwnWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
    }
}
