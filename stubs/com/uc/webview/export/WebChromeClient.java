// Stand-in for the UC web engine: receives the page's browser-level events (console output).
package com.uc.webview.export;

import android.webkit.ConsoleMessage;

/**
 * Receives the page's console messages; install it with {@link WebView#setWebChromeClient}.
 */
public class WebChromeClient {

    /**
     * A message the page wrote to its console.
     *
     * @return true if the message was handled and must not be logged by the engine
     */
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }
}
