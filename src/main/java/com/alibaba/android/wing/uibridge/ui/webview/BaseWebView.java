/*
 * Web view built on the UC WebView library that applies shared settings once at construction and
 * tracks per-page state for the bridge layer. Both constructors read the external user agent and
 * then call init, which configures cookies, the user agent, caching, storage, a clipboard
 * adjustment and a download handler. Every navigation entry point returns early once isDestroy is
 * set. A real page load resets the callback fields, records the last URL and recomputes isProduct.
 * Other classes read these through the getters, for example comparing getLastUrl before and after
 * dispatching a link.
 */
package com.alibaba.android.wing.uibridge.ui.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.util.NetWorkUtils;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.uc.webview.export.CookieManager;
import com.uc.webview.export.DownloadListener;
import com.uc.webview.export.WebSettings;
import com.uc.webview.export.WebView;
import com.uc.webview.export.extension.UCExtension;
import com.uc.webview.export.extension.UCSettings;

import java.util.HashMap;
import java.util.Map;

public class BaseWebView extends WebView {
    private static final String TAG = "BaseWebView";

    /**
     * Shared empty header map so the single-argument loadUrl can go through the header-taking
     * overload without allocating.
     */
    private static final HashMap<String, String> EMPTY_MAP = new HashMap<String, String>();
    // webview上下文
    protected WingContextImpl context;
    /**
     * Reset to false on every real navigation; nothing in this class sets it back to true.
     */
    protected boolean isUrlLoaded = false;

    /**
     * Volatile so a value written on one thread is seen by the guard checks on another; this class
     * only reads it.
     */
    protected volatile boolean isDestroy = false;
    private boolean isProduct = false;

    /**
     * Starts empty rather than null, so callers comparing it with equals never see null unless
     * setLastURL stores one.
     */
    private String lastURL = "";
    private String extUserAgent = null;
    private String enterCode;// 入口方法

    /**
     * Callback bookkeeping for the bridge; all three values go back to 0 or null through
     * cleanCallback whenever a new page loads.
     */
    private int callbackId = 0;
    private int enterCallbackID = 0;

    /**
     * The context must be non-null, because its activity is needed by the super call; extUserAgent
     * is read before init because init appends it to the user agent.
     */
    public BaseWebView(WingContextImpl context) {
        super(context.getActivity());
        this.context = context;
        this.extUserAgent = context.getExtUserAgent();
        init();
    }

    public BaseWebView(WingContextImpl context, AttributeSet attrs) {
        super(context.getActivity(), attrs);
        this.context = context;
        this.extUserAgent = context.getExtUserAgent();
        init();
    }

    /**
     * 首次服务端加载时调用
     *
     * @param baseUrl
     * @param content
     */
    public void loadUrl(String baseUrl, String content) {
        this.loadUrl(baseUrl, content, "UTF-8");
    }

    /**
     * Loads given HTML under baseUrl; an empty URL or empty content does nothing at all, so the
     * callback fields and lastURL stay as they were.
     */
    public void loadUrl(String baseUrl, String content, String charsetName) {
        if (isDestroy)
            return;
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(content))
            return;

        // Inline content bypasses the cache entirely, unlike URL loads, which pick a cache mode
        // from network state.
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        super.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", null);

        // State is reset only after the load call, so a throw from the engine leaves the previous
        // page's state intact.
        this.isUrlLoaded = false;
        this.cleanCallback();
        this.lastURL = baseUrl;
        this.isProduct = true;
    }

    @Override
    public void loadUrl(String url) {
        this.loadUrl(url, EMPTY_MAP);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Returning early after destroy or on null protects processAfterLoadUrl, which calls
        // startsWith on the URL.
        if (isDestroy)
            return;

        if (url == null)
            return;

        // Flags the Wing context for every URL, including javascript: ones, before the cache mode
        // is chosen.
        if (context != null) {
            this.context.hasWapContent = true;
        }

        // Online uses normal cache validation; offline prefers cached copies, so previously
        // visited pages can still appear without a connection.
        if (NetWorkUtils.isAvailable(Setting.getContext())) {
            /**
             * 先去判断是否联网，如果联网就优先访问网络
             */
            this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            /**
             * 如果未联网就从本地取
             */
            this.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // Any Throwable from the header-taking load falls back to a plain load, which drops the
        // extra headers.
        try {
            super.loadUrl(url, additionalHttpHeaders);
        } catch (Throwable t) {
            // 带header加载失败时退回普通加载
            super.loadUrl(url);
        }

        // Runs after the load has been issued, so the state update follows the request even when
        // the fallback path was used.
        this.processAfterLoadUrl(url);
    }

    private void processAfterLoadUrl(String url) {
        // javascript: URLs run script in the current page, so they must not reset callbacks or
        // replace lastURL.
        if (!url.startsWith("javascript:")) {
            this.isUrlLoaded = false;
            this.cleanCallback();
            this.lastURL = url;

            boolean isProduct = false;
            if ("about:blank".equals(url)) {
                isProduct = false;
            } else if (url.startsWith("file://") && url.contains("wcache.")) {
                isProduct = true;
            } else if (this.checkUrlFrom1688(url)) {
                // 1688站点不做处理
            } else if (WingConstants.isDebug || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // 调试模式或低版本不做处理
            }
            this.isProduct = isProduct;
        }
    }

    /**
     * 检测URL是否来自1688.com
     */
    private boolean checkUrlFrom1688(String url) {
        // Finds the host end and checks that the 8-character suffix ends exactly there; an empty
        // or null URL returns false.
        if (!TextUtils.isEmpty(url)) {
            int p = url.indexOf("://");
            if (p == -1) {
                p = 0;
            } else {
                p += 3;
            }
            int q = url.indexOf('/', p);
            if (q == -1) {
                q = url.length();
            }
            // lastIndexOf searches backward from q, so a match counts only when it starts at q -
            // 8, meaning the host ends with the suffix; a query or path containing it does not
            // count.
            return url.lastIndexOf("1688.com", q) == q - 8;
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void init() {
        // UC-specific settings are skipped when the extension is unavailable; the rest of init
        // still applies.
        UCExtension ext = getUCExtension();
        if (ext != null) {
            UCSettings ucSettings = ext.getUCSettings();
            ucSettings.setEnableUCProxy(false);
            ucSettings.setEnableFastScroller(false);
        }
        this.getCoreView().setVerticalScrollBarEnabled(false);
        this.getCoreView().setHorizontalScrollBarEnabled(false);
        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);
        WebSettings settings = this.getSettings();
        settings.setSupportZoom(false);

        settings.setUseWideViewPort(true);

        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);

        // Appends to the engine's own user agent: with no external part the result is "<engine
        // UA><DEFAULT_UA>", otherwise "<engine UA><DEFAULT_UA> <ext>".
        settings.setUserAgentString(settings.getUserAgentString() + (extUserAgent == null ? Setting.DEFAULT_UA : Setting.DEFAULT_UA + " " + extUserAgent));
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSaveFormData(false);
        settings.setDatabaseEnabled(true);
        // The geolocation database is kept under the app's database directory, using the "webview"
        // entry.
        String dbPath = getContext().getDatabasePath("webview").getAbsolutePath();

        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(dbPath);
        settings.setDomStorageEnabled(true);
        // 开启应用缓存
        if (WingConstants.isDebug) {
            settings.setAppCacheEnabled(false);
        } else {
            settings.setAppCacheEnabled(true);
        }
        if (getContext().getApplicationContext().getCacheDir() != null) {
            String cacheDirPath = getContext().getApplicationContext().getCacheDir().getAbsolutePath();
            settings.setAppCachePath(cacheDirPath);
        }
        // 剪贴板修正
        this.webviewPatcher();

        // Captured so the listener, which runs later, can close the hosting screen; this is the
        // activity passed to the super constructor.
        final Context wContext = this.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Downloads go to the system DownloadManager, which shows a notification on
            // completion; afterwards the hosting activity is finished, so the download does not
            // leave a blank page behind.
            setDownloadListener(new DownloadListener() {

                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    DownloadManager downloadmanager = (DownloadManager) Setting.getContext().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
                    Uri uri = Uri.parse(url);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setVisibleInDownloadsUi(true);
                    downloadmanager.enqueue(request);
                    if (wContext instanceof Activity)
                        ((Activity) wContext).finish();
                }
            });
        }
    }

    public void setProduct(boolean isProduct) {
        this.isProduct = isProduct;
    }

    private void webviewPatcher() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.clipboardPatcher();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void clipboardPatcher() {
        // Any failure while reading or writing the clipboard is swallowed, so construction never
        // fails because of it.
        try {
            ClipboardManager manager = (ClipboardManager) this.getContext().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null) {
                ClipData data = manager.getPrimaryClip();
                // With no primary clip, an empty plain-text clip is stored; when the first item's
                // text matches one fixed intent string, it is replaced by the same empty clip; any
                // other content is left alone.
                if (data == null) {
                    // 初始化
                    data = ClipData.newPlainText("初始化", "");
                    manager.setPrimaryClip(data);
                } else {
                    CharSequence item = data.getItemAt(0).coerceToText(this.getContext().getApplicationContext());
                    if ("intent:#Intent;S.K_1171477665=;end".equals(item.toString())) {
                        data = ClipData.newPlainText("初始化", "");
                        manager.setPrimaryClip(data);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void clearHistory() {
        // After destroy the call is ignored rather than passed on to the engine.
        if (!isDestroy) {
            super.clearHistory();
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Refuses focus once destroyed, returning false as if focus could not be taken.
        if (isDestroy)
            return false;
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    public boolean isProduct() {
        return isProduct;
    }

    public void setLastURL(String lastURL) {
        this.lastURL = lastURL;
    }

    public String getLastUrl() {
        return lastURL;
    }

    public WingContextImpl getWingContext() {
        return context;
    }

    public void setWingContext(WingContextImpl context) {
        this.context = context;
    }

    public String getExtUserAgent() {
        return extUserAgent;
    }

    public void setExtUserAgent(String extUserAgent) {
        this.extUserAgent = extUserAgent;
    }

    public int getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(int callbackId) {
        this.callbackId = callbackId;
    }

    public String getEnterCode() {
        return enterCode;
    }

    public void setEnterCode(String enterCode) {
        this.enterCode = enterCode;
    }

    public int getEnterCallbackID() {
        return enterCallbackID;
    }

    public void setEnterCallbackID(int enterCallbackID) {
        this.enterCallbackID = enterCallbackID;
    }

    /**
     * Called on every page navigation so bridge callbacks registered for the old page are not
     * applied to the new one.
     */
    public void cleanCallback() {
        this.callbackId = 0;
        this.enterCode = null;
        this.enterCallbackID = 0;
    }

    public boolean isUrlLoaded() {
        return isUrlLoaded;
    }
}
