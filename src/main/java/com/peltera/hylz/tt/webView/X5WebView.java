/*
 * A web view from the com.tencent.smtt.sdk library that enables JavaScript as soon as it is
 * inflated from a layout.
 */
package com.peltera.hylz.tt.webView;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * 显示游戏画面的X5 WebView，开启JavaScript
 */
public class X5WebView extends WebView {

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
