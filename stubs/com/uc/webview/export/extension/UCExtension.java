// Stand-in for the UC web engine: the engine-only features of a web view (none on the system web view).
package com.uc.webview.export.extension;

/**
 * Engine-only features of a web view. The system web view core has none, so {@code WebView.getUCExtension()}
 * answers null.
 */
public interface UCExtension {

    UCSettings getUCSettings();
}
