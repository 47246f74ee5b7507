/*
 * Serves the "loading" bridge call by showing or hiding the container's loading view through the
 * web view's WingContextImpl. Other values and a missing web view do nothing, and the result is
 * always null.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.log.MonitorUtil;
import com.alibaba.android.wing.util.log.WingLOG;

/**
 * APP端的页面loading
 * 
 */
public class LoadingHandler implements JSNativeInterface {

    private static final String TAG = "LoadingHandler";

    public LoadingHandler() {
        super();
    }

    @Override
    public JSNativeResult handler(JSBridgeContext ctx, String... params) {
        WingWebView webView = ((JSBridgeWebViewContext) ctx).getWebView();
        if (webView != null) {
            String type = params[0];
            WingContextImpl context = webView.getWingContext();
            if (type.equals("show")) {
                context.showLoadingView();
            }
            if (type.equals("hide")) {
                // Hiding is logged with the page's last URL: to the monitor when monitoring is on,
                // otherwise to the debug log when isDebug is set. The view is hidden either way.
                if (WingConstants.allowMonitor) {
                    MonitorUtil.log("JavaScript invoke hide loading!",
                            webView.getLastUrl());
                } else if (WingConstants.isDebug) {
                    WingLOG.d(
                            TAG,
                            "PT: JavaScript invoke hide loading ["
                                    + webView.getLastUrl() + "]");
                }
                context.hideLoadingView();
            }
        }
        return null;
    }

    @Override
    public String getAPIName() {
        return "loading";
    }

}
