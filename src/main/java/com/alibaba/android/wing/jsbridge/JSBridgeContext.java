/*
 * Per-call context handed to JSNativeInterface.handler. The callback id starts at 0, so a call
 * counts as expecting no callback until setCallbackID is used.
 */
package com.alibaba.android.wing.jsbridge;

import android.content.Context;

import com.alibaba.android.wing.core.WingContext;

/**
 * What a native API handler gets about the call: where it came from and the JS callback id
 * (0 when the call expects no callback).
 */
public abstract class JSBridgeContext {
    private int callbackID;

    public int getCallbackID() {
        return callbackID;
    }

    public void setCallbackID(int callbackID) {
        this.callbackID = callbackID;
    }

    public abstract Context getContext();

    public abstract WingContext getWingContext();
}
