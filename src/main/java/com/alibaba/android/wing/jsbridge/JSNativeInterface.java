/*
 * Contract for one JS-callable API: getAPIName gives the lookup key, and handler does the work.
 */
package com.alibaba.android.wing.jsbridge;

/**
 * A native API callable from JS by its name. Implementations need a public no-arg constructor.
 */
public interface JSNativeInterface {

    /**
     * Runs the API; the returned result (may be null) is sent to JS as JSON.
     */
    JSNativeResult handler(JSBridgeContext context, String... params);

    String getAPIName();
}
