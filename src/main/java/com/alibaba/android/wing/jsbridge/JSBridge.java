/*
 * One per web view. Native APIs are registered by name and looked up with getBridge, and answers
 * go back into the page through callJS, raw script or fired events.
 */
package com.alibaba.android.wing.jsbridge;

/**
 * Native side of the JS bridge bound to a web view: the registry of native APIs and the calls
 * that send script back to the page.
 */
public interface JSBridge {

    void destroy();

    /**
     * Calls the page's callback {@code functionID} with {@code arg} as JSON; nothing is sent for id 0.
     */
    void callJS(int functionID, Object arg);

    void runJavaScript(StringBuilder js);

    void fireEvent(String eventName, String eventParam);

    void addNativeAPI(String apiName, JSNativeInterface api);

    void addNativeAPI(Class<? extends JSNativeInterface> api);

    JSNativeInterface getBridge(String name);

    void invokeRequestHandler(String name, String data, String callbackName);

    void invokeOnHandler(String name, String data);
}
