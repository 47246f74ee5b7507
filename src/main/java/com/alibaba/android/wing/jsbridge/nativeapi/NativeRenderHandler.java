/*
 * Answers the "nativeRender" bridge call by rendering the route URL in params[0] through
 * JavascriptRender with a null first argument. The rendered HTML is returned as the result data,
 * and success is always true.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.product.JavascriptRender;

/**
 * Native端的渲染
 */
public class NativeRenderHandler implements JSNativeInterface {

    @Override
    public JSNativeResult handler(JSBridgeContext context, String... params) {
        JSNativeResult result = new JSNativeResult();
        result.setSuccess(true);
        String routeURL = params[0];
        String html = JavascriptRender.render(null, routeURL);
        result.data = html;
        return result;
    }

    @Override
    public String getAPIName() {
        return "nativeRender";
    }
}
