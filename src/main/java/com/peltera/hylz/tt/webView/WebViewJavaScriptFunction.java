/*
 * Defines the callback that the web view bridge object in MainActivity implements.
 */
package com.peltera.hylz.tt.webView;

/**
 * js调用java接口
 */
public interface WebViewJavaScriptFunction {
    void onJsFunctionCalled(String tag);
}
