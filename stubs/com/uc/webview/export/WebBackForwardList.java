// Stand-in for the UC web engine: a copy of a web view's history.
package com.uc.webview.export;

/**
 * The history of a {@link WebView}, as copied from its core.
 */
public class WebBackForwardList {
    private final android.webkit.WebBackForwardList list;

    WebBackForwardList(android.webkit.WebBackForwardList list) {
        this.list = list;
    }

    /**
     * The entry at index (0 is the oldest), or null when the history has no such entry.
     */
    public WebHistoryItem getItemAtIndex(int index) {
        if (index < 0 || index >= list.getSize()) {
            return null;
        }
        android.webkit.WebHistoryItem item = list.getItemAtIndex(index);
        return item == null ? null : new WebHistoryItem(item);
    }
}
