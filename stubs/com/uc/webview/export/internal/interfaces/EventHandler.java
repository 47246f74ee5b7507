// Stand-in for the UC web engine: receives the answer to a request made through a third-party network.
package com.uc.webview.export.internal.interfaces;

import java.util.List;
import java.util.Map;

/**
 * Receives one response, in order: status, headers, data (zero or more times), endData.
 */
public interface EventHandler {

    void status(int major, int minor, int code, String reason);

    void headers(Map<String, List<String>> headers);

    void data(byte[] data, int len);

    void endData();
}
