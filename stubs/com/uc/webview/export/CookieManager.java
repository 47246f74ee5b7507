// Stand-in for the UC web engine: the cookie store that the web views share.
package com.uc.webview.export;

/**
 * The cookie store of the web views; it is the system web view's store.
 */
public class CookieManager {
    private static final CookieManager INSTANCE = new CookieManager();

    private CookieManager() {
    }

    public static CookieManager getInstance() {
        return INSTANCE;
    }

    public void setAcceptCookie(boolean accept) {
        android.webkit.CookieManager.getInstance().setAcceptCookie(accept);
    }
}
