/*
 * Gives native API handlers access to the web view that made the call, and every accessor reads
 * straight through the held view.
 */
package com.alibaba.android.wing.jsbridge;

import android.content.Context;
import android.view.View;

import com.alibaba.android.wing.core.WingContext;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;

public class JSBridgeWebViewContext extends JSBridgeContext {
    private final WingWebView webView;
    public JSBridgeWebViewContext(WingWebView webView) {
        this.webView = webView;
    }

    public WingWebView getWebView() {
        return this.webView;
    }

    public int getComponentId() {
        return this.webView.getComponentId();
    }

    @Override
    public Context getContext() {
        return webView.getContext();
    }

    @Override
    public WingContext getWingContext() {
        return webView.getWingContext();
    }

    public View getView() {
        return webView;
    }

    /**
     * Routes through the view's current bridge, so the event is sent as script to this same page.
     */
    public void fireEvent(String eventName, String eventData) {
        webView.getJsBridge().fireEvent(eventName, eventData);
    }

}
