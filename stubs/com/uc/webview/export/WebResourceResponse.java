// Stand-in for the UC web engine: a response that a WebViewClient serves for a request.
package com.uc.webview.export;

import java.io.InputStream;

/**
 * Body and type of a response served by {@link WebViewClient#shouldInterceptRequest}; the web view hands it to
 * its core.
 */
public class WebResourceResponse {
    final String mimeType;
    final String encoding;
    final InputStream data;

    /**
     * @param mimeType the MIME type, or null to let the core guess
     * @param encoding the character set, or null
     * @param data the body
     */
    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.data = data;
    }
}
