// Stand-in for the UC web engine: receives a web view's navigation and loading events.
package com.uc.webview.export;

import android.graphics.Bitmap;

/**
 * Receives the loading events of a {@link WebView}; each callback gets that web view. The defaults let the
 * engine carry on as usual.
 */
public class WebViewClient {

    /**
     * @return true if the application took over the navigation to url
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * @return the response to serve for url, or null to let the engine load it
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }
}
