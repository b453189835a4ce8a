package com.elrilor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView an ad's HTML runs in, with JavaScript on for its MRAID bridge.
 */
public class WebViewBase extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewBase(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
