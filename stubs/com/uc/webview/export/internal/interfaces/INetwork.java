// Stand-in for the UC web engine: a third-party network stack that fetches the requests its decider claims.
package com.uc.webview.export.internal.interfaces;

import java.util.Map;

/**
 * A network stack installed with {@code UCCore.setThirdNetwork}.
 */
public interface INetwork {

    /**
     * Starts fetching url; the answer goes to handler, possibly on another thread.
     *
     * @return true if the request was accepted
     */
    boolean requestURL(EventHandler handler, String url, String method, boolean isUCProxy, Map<String, String> headers,
                       Map<String, String> ucHeaders, Map<String, String> uploadFileMap, Map<String, byte[]> uploadDataMap,
                       long uploadFileTotalLen, int requestType, int loadType);
}
