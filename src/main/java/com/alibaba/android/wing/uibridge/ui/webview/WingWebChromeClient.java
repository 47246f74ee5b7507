/*
 * Watches the console messages of one WingWebView and treats two markers as commands rather than
 * log output. A handled marker returns true; every other message goes to the default
 * WebChromeClient handling. The web view supplies the last URL for logs and the Context, which is
 * finished only when it is an Activity.
 */
package com.alibaba.android.wing.uibridge.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.webkit.ConsoleMessage;

import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.log.MonitorUtil;
import com.alibaba.android.wing.util.log.WingLOG;
import com.uc.webview.export.WebChromeClient;

/**
 * Chrome client of a {@link WingWebView}: acts on the markers that the native side's scripts write to the
 * page console.
 * <ul>
 * <li>{@code __closeForRedirect__} (UrlDisposeLogic / ActivityRewriteHandler checkAndCloseRedirectPage): the
 * page was only a redirect and stayed blank, so its activity is closed.</li>
 * <li>{@code __UT_LOG__:<domLoading>:<domInteractive>} (WingWebViewClient.onPageFinished): page timing, which
 * goes to the log.</li>
 * </ul>
 */
public class WingWebChromeClient extends WebChromeClient {
    private static final String TAG = "WingWebChromeClient";

    private static final String CLOSE_FOR_REDIRECT = "__closeForRedirect__";
    private static final String UT_LOG = "__UT_LOG__:";

    private final WingWebView webView;

    public WingWebChromeClient(WingWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = consoleMessage.message();
        // Exact match only; a message that merely contains the marker is passed on.
        if (CLOSE_FOR_REDIRECT.equals(message)) {
            WingLOG.d(TAG, "Close blank redirect page [" + webView.getLastUrl() + "]");
            Context activity = webView.getContext();
            if (activity instanceof Activity) {
                ((Activity) activity).finish();
            }
            return true;
        }
        if (message != null && message.startsWith(UT_LOG)) {
            // For example, '__UT_LOG__:1000:1350' splits into [1000, 1350] and gives domReady 350.
            // A message without two numeric parts throws from the indexing or from parseLong.
            String[] times = message.substring(UT_LOG.length()).split(":");
            long domReady = Long.parseLong(times[1]) - Long.parseLong(times[0]);
            String url = webView.getLastUrl();
            WingLOG.d(TAG, "PT: DOM interactive " + domReady + "ms after DOM loading [" + url + "]");
            // The monitor entry is sent only when the global flag allows it, while the debug log
            // line is always written.
            if (WingConstants.allowMonitor) {
                MonitorUtil.log("DOM INTERACTIVE " + domReady + "ms AFTER DOM LOADING", url);
            }
            return true;
        }
        return super.onConsoleMessage(consoleMessage);
    }
}
