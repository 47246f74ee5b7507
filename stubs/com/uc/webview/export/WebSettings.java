// Stand-in for the UC web engine: the settings of one web view, kept by its system web view core.
package com.uc.webview.export;

/**
 * Settings of a {@link WebView}; each setter writes the core's settings.
 */
public class WebSettings {
    public static final int LOAD_DEFAULT = android.webkit.WebSettings.LOAD_DEFAULT;
    public static final int LOAD_CACHE_ELSE_NETWORK = android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK;
    public static final int LOAD_NO_CACHE = android.webkit.WebSettings.LOAD_NO_CACHE;

    private final android.webkit.WebSettings core;

    WebSettings(android.webkit.WebSettings core) {
        this.core = core;
    }

    public void setCacheMode(int mode) {
        core.setCacheMode(mode);
    }

    /**
     * No effect: the system web view has no application cache any more.
     */
    public void setAppCacheEnabled(boolean flag) {
    }

    /**
     * No effect: the system web view has no application cache any more.
     */
    public void setAppCachePath(String appCachePath) {
    }

    @SuppressWarnings("deprecation")
    public void setSavePassword(boolean save) {
        core.setSavePassword(save);
    }

    @SuppressWarnings("deprecation")
    public void setAllowUniversalAccessFromFileURLs(boolean flag) {
        core.setAllowUniversalAccessFromFileURLs(flag);
    }

    @SuppressWarnings("deprecation")
    public void setAllowFileAccessFromFileURLs(boolean flag) {
        core.setAllowFileAccessFromFileURLs(flag);
    }

    public void setSupportZoom(boolean support) {
        core.setSupportZoom(support);
    }

    public void setUseWideViewPort(boolean use) {
        core.setUseWideViewPort(use);
    }

    public void setDefaultTextEncodingName(String encoding) {
        core.setDefaultTextEncodingName(encoding);
    }

    public void setJavaScriptEnabled(boolean flag) {
        core.setJavaScriptEnabled(flag);
    }

    public String getUserAgentString() {
        return core.getUserAgentString();
    }

    public void setUserAgentString(String ua) {
        core.setUserAgentString(ua);
    }

    @SuppressWarnings("deprecation")
    public void setSaveFormData(boolean save) {
        core.setSaveFormData(save);
    }

    @SuppressWarnings("deprecation")
    public void setDatabaseEnabled(boolean flag) {
        core.setDatabaseEnabled(flag);
    }

    public void setGeolocationEnabled(boolean flag) {
        core.setGeolocationEnabled(flag);
    }

    @SuppressWarnings("deprecation")
    public void setGeolocationDatabasePath(String databasePath) {
        core.setGeolocationDatabasePath(databasePath);
    }

    public void setDomStorageEnabled(boolean flag) {
        core.setDomStorageEnabled(flag);
    }

    public void setTextZoom(int textZoom) {
        core.setTextZoom(textZoom);
    }

    public void setDefaultFixedFontSize(int size) {
        core.setDefaultFixedFontSize(size);
    }

    public void setDefaultFontSize(int size) {
        core.setDefaultFontSize(size);
    }
}
