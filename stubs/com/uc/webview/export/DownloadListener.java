// Stand-in for the UC web engine: told when the page asks to download a file.
package com.uc.webview.export;

/**
 * Receives the downloads that a {@link WebView} cannot show itself.
 */
public interface DownloadListener {

    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
