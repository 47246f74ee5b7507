// Stand-in for the UC web engine: decides which network stack fetches a URL.
package com.uc.webview.export.internal.interfaces;

/**
 * Chooses the network stack for each request of the web views.
 */
public interface INetworkDecider {

    /**
     * @return 1 to fetch url through the installed {@link INetwork}, 0 to let the engine fetch it
     */
    int chooseNetwork(String url);
}
