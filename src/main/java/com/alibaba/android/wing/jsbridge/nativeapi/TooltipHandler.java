/*
 * Shows msg[0] as a long toast in the bridge context and returns null, so the page gets no result.
 * At least one message element must be passed.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import android.widget.Toast;

import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;

public class TooltipHandler implements JSNativeInterface {

    @Override
    public JSNativeResult handler(JSBridgeContext context, String... msg) {
        Toast.makeText(context.getContext(), msg[0], Toast.LENGTH_LONG).show();
        return null;
    }

    @Override
    public String getAPIName() {
        return "tooltip";
    }
}
