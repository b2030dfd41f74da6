/*
 * Forwards a WebView and script to static WebViewScripts calls without checks; one overload also
 * passes types and callback.
 */
package com.iab.omid.library.vungle.utils;

import android.webkit.WebView;

import java.util.Set;

import webkit.WebViewScripts;

public class i {

    public void a(final WebView webView, final String script) {
        WebViewScripts.injectScript(webView, script);
    }

    /**
     * Arguments reach the callback variant unchanged and in order.
     */
    public void a(final WebView webView, final String script, final Set<String> types,
                  final WebViewScripts.ScriptCallback callback) {
        WebViewScripts.injectScriptWithCallback(webView, script, types, callback);
    }

}
