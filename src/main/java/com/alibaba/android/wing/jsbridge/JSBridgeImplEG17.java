/*
 * Exposes the same bridge to script through methods marked with the platform android.webkit
 * JavascriptInterface annotation rather than the UC annotation that JSBridgeImpl uses. Every
 * method forwards unchanged to a JSBridgeImpl that it owns. That inner bridge is built with the
 * web-view constructor, so the future sweep thread is not started, and the static API map and
 * async pool are shared with every other bridge.
 */
package com.alibaba.android.wing.jsbridge;

import android.webkit.JavascriptInterface;

import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;

import java.util.Map;

public class JSBridgeImplEG17 implements JSBridge{
    public static final String TAG = "JSBridgeImplEG17";
    private JSBridgeImpl jsBridge;
    public JSBridgeImplEG17(WingWebView webView){
        // Wrapper and inner bridge are tied one to one, so destroy here clears the only view
        // reference the inner bridge holds.
        jsBridge = new JSBridgeImpl(webView);
    }

    @Override
    public void destroy() {
        jsBridge.destroy();
    }

    @Override
    public void callJS(int functionID, Object arg) {
        jsBridge.callJS(functionID,arg);
    }
    @Override
    public void runJavaScript(final StringBuilder sb) {
        jsBridge.runJavaScript(sb);
    }

    @Override
    public void fireEvent(String eventName,String eventParam){
        jsBridge.fireEvent(eventName,eventParam);
    }
    @Override
    public void addNativeAPI(String apiName,JSNativeInterface api){
        jsBridge.addNativeAPI(apiName,api);
    }
    @Override
    public void addNativeAPI(Class<? extends JSNativeInterface> api){
        jsBridge.addNativeAPI(api);
    }

    /**
     * The sync path still blocks the calling thread for up to 10 seconds inside JSBridgeImpl.
     */
    @JavascriptInterface
    public String syncHandler(final String api, final String... args){
        return jsBridge.syncHandler(api,args);
    }

    @JavascriptInterface
    public String asyncHandler(final int callbackID, final String api, final String... args){
        return jsBridge.asyncHandler(callbackID,api,args);
    }

    @JavascriptInterface
    public String uiHandler(final int callbackID, String api, final String... args) {
        return jsBridge.uiHandler(callbackID,api,args);
    }

    @Override
    public JSNativeInterface getBridge(String name){
        return jsBridge.getBridge(name);
    }

    public Map<String, JSNativeInterface> getAllJSBridge() {
        return jsBridge.getAllJSBridge();
    }

    @JavascriptInterface
    public void on(String name) { jsBridge.on(name); }
    @JavascriptInterface
    public void response(String name) { jsBridge.response(name); }

    @Override
    public void invokeRequestHandler(String name, String data, String callback) {
        jsBridge.invokeRequestHandler(name, data, callback);
    }

    @Override
    public void invokeOnHandler(String name, String data) {
        jsBridge.invokeOnHandler(name, data);
    }

    @JavascriptInterface
    public void off(String name) { jsBridge.off(name); }
    @JavascriptInterface
    public void trigger(String name, String dataStr) { jsBridge.trigger(name, dataStr); }
    @JavascriptInterface
    public void request(String name, String dataStr, String reqId) { jsBridge.request(name, dataStr, reqId); }

    @JavascriptInterface
    public void reflushContentHeight(int contentHeight) {
        jsBridge.reflushContentHeight(contentHeight);
    }
}
