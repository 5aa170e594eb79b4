/*
 * WebView for XML layouts that turns JavaScript on at construction, so the page's scripts and
 * injected bridges can run; only the layout-inflation constructor is provided.
 */
package cn.ss.yxxishanyuan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 布局用的 WebView，开启 JavaScript
 */
public class BrowserView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
