// Stand-in for the UC web engine: one entry of a web view's history.
package com.uc.webview.export;

/**
 * An entry of a {@link WebBackForwardList}, read from the core's history.
 */
public class WebHistoryItem {
    private final android.webkit.WebHistoryItem item;

    WebHistoryItem(android.webkit.WebHistoryItem item) {
        this.item = item;
    }

    public String getUrl() {
        return item.getUrl();
    }
}
