// Stand-in for the UC web engine's web view: a FrameLayout around a system android.webkit.WebView core.
package com.uc.webview.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.widget.FrameLayout;

import com.uc.webview.export.extension.UCCore;
import com.uc.webview.export.extension.UCExtension;

import java.io.IOException;
import java.util.Map;

/**
 * A web view whose page lives in a system web view, the core ({@link #getCoreView()}), which fills it.
 * Calls go to the core. The core's touch, over-scroll and visibility callbacks, its key and click handling
 * and its input connection go through this view's overridable methods ({@code core*}, onKeyDown, ...), whose
 * own versions do what the core would. Clients installed here receive this view, not the core.
 */
public class WebView extends FrameLayout {

    /**
     * What a long press hit in the page.
     */
    public static class HitTestResult {
        public static final int PHONE_TYPE = android.webkit.WebView.HitTestResult.PHONE_TYPE;
        public static final int GEO_TYPE = android.webkit.WebView.HitTestResult.GEO_TYPE;
        public static final int EMAIL_TYPE = android.webkit.WebView.HitTestResult.EMAIL_TYPE;
        public static final int IMAGE_TYPE = android.webkit.WebView.HitTestResult.IMAGE_TYPE;
        public static final int SRC_IMAGE_ANCHOR_TYPE = android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
        public static final int EDIT_TEXT_TYPE = android.webkit.WebView.HitTestResult.EDIT_TEXT_TYPE;

        private final int type;
        private final String extra;

        HitTestResult(int type, String extra) {
            this.type = type;
            this.extra = extra;
        }

        public int getType() {
            return type;
        }

        /**
         * The URL, address, phone number or e-mail that was hit.
         */
        public String getExtra() {
            return extra;
        }
    }

    private final Core core;
    private final WebSettings settings;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        core = new Core(context);
        settings = new WebSettings(core.getSettings());
        super.addView(core, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The kind of core: 1 and 3 are the engine's own, 2 is the system web view, which this one always is.
     */
    public static int getCoreType() {
        return 2;
    }

    public View getCoreView() {
        return core;
    }

    /**
     * Null: the system web view core has no engine-only features.
     */
    public UCExtension getUCExtension() {
        return null;
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void loadUrl(String url) {
        core.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        core.loadUrl(url, additionalHttpHeaders);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        core.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        core.evaluateJavascript(script, resultCallback);
    }

    public void addJavascriptInterface(Object object, String name) {
        core.addJavascriptInterface(object, name);
    }

    public void removeJavascriptInterface(String name) {
        core.removeJavascriptInterface(name);
    }

    public void setWebViewClient(WebViewClient client) {
        core.setWebViewClient(client == null ? null : new CoreClient(client));
    }

    public void setWebChromeClient(final WebChromeClient client) {
        // Only console messages reach the client in this stub; the engine's web view also passes
        // its chrome client the other callbacks, such as load progress and the page title.
        core.setWebChromeClient(client == null ? null : new android.webkit.WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return client.onConsoleMessage(consoleMessage);
            }
        });
    }

    public void setDownloadListener(final DownloadListener listener) {
        core.setDownloadListener(listener == null ? null : new android.webkit.DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                listener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
    }

    /**
     * What the last long press hit, or null.
     */
    public HitTestResult getHitTestResult() {
        android.webkit.WebView.HitTestResult result = core.getHitTestResult();
        return result == null ? null : new HitTestResult(result.getType(), result.getExtra());
    }

    public boolean canGoBack() {
        return core.canGoBack();
    }

    public void goBack() {
        core.goBack();
    }

    public void clearHistory() {
        core.clearHistory();
    }

    public WebBackForwardList copyBackForwardList() {
        return new WebBackForwardList(core.copyBackForwardList());
    }

    public String getUrl() {
        return core.getUrl();
    }

    public void clearCache(boolean includeDiskFiles) {
        core.clearCache(includeDiskFiles);
    }

    public void onPause() {
        core.onPause();
    }

    public void onResume() {
        core.onResume();
    }

    /**
     * Destroys the web view through {@link #coreDestroy()}.
     */
    public void destroy() {
        coreDestroy();
    }

    /**
     * Destroys the core.
     */
    public void coreDestroy() {
        core.destroy();
    }

    /**
     * The core's overScrollBy.
     */
    public boolean coreOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                    int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return core.superOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);
    }

    /**
     * The core's onVisibilityChanged.
     */
    public void coreOnVisibilityChanged(View changedView, int visibility) {
        core.superOnVisibilityChanged(changedView, visibility);
    }

    /**
     * The core's dispatchTouchEvent; event coordinates are the same in this view and in the core.
     */
    public boolean coreDispatchTouchEvent(MotionEvent event) {
        return core.superDispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return core.superOnKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return core.superOnKeyUp(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return core.superOnCreateInputConnection(outAttrs);
    }

    @Override
    public boolean performClick() {
        return core.superPerformClick();
    }

    /**
     * Sets the page background, which the core paints.
     */
    @Override
    public void setBackgroundColor(int color) {
        core.setBackgroundColor(color);
    }

    /**
     * Scrolls the page.
     */
    @Override
    public void scrollTo(int x, int y) {
        core.scrollTo(x, y);
    }

    /**
     * The system web view that shows the page; its callbacks go through the outer view's hooks.
     */
    private final class Core extends android.webkit.WebView {

        Core(Context context) {
            super(context);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                       int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            return coreOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                    maxOverScrollY, isTouchEvent);
        }

        boolean superOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                  int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                    maxOverScrollY, isTouchEvent);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            coreOnVisibilityChanged(changedView, visibility);
        }

        void superOnVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return coreDispatchTouchEvent(event);
        }

        boolean superDispatchTouchEvent(MotionEvent event) {
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return WebView.this.onKeyDown(keyCode, event);
        }

        boolean superOnKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return WebView.this.onKeyUp(keyCode, event);
        }

        boolean superOnKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            return WebView.this.onCreateInputConnection(outAttrs);
        }

        InputConnection superOnCreateInputConnection(EditorInfo outAttrs) {
            return super.onCreateInputConnection(outAttrs);
        }

        @Override
        public boolean performClick() {
            return WebView.this.performClick();
        }

        boolean superPerformClick() {
            return super.performClick();
        }
    }

    /**
     * Installed on the core: passes its callbacks to the client with the outer view, and serves the requests
     * that the client leaves and the third-party network claims ({@link UCCore#setThirdNetwork}).
     */
    @SuppressWarnings("deprecation")
    private final class CoreClient extends android.webkit.WebViewClient {
        private final WebViewClient client;

        CoreClient(WebViewClient client) {
            this.client = client;
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            return client.shouldOverrideUrlLoading(WebView.this, url);
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            client.onPageStarted(WebView.this, url, favicon);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            client.onPageFinished(WebView.this, url);
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            client.onReceivedError(WebView.this, errorCode, description, failingUrl);
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
            return intercept(url, "GET", null);
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view,
                                                                         WebResourceRequest request) {
            return intercept(request.getUrl().toString(), request.getMethod(), request.getRequestHeaders());
        }

        private android.webkit.WebResourceResponse intercept(String url, String method, Map<String, String> headers) {
            WebResourceResponse response = client.shouldInterceptRequest(WebView.this, url);
            if (response == null) {
                return UCCore.interceptRequest(url, method, headers);
            }
            try {
                // some bodies fetch their data on the first available(), which the core may never call
                response.data.available();
            } catch (IOException e) {
                // the core reads the stream and sees the failure itself
            }
            return new android.webkit.WebResourceResponse(response.mimeType, response.encoding, response.data);
        }
    }
}
