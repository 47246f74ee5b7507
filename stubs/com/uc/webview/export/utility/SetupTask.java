// Stand-in for the UC web engine: the engine set-up, which the system web view core does not need.
package com.uc.webview.export.utility;

import android.content.Context;
import android.webkit.ValueCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects set-up options and event callbacks, then {@link #start()} reports the stages.
 */
public class SetupTask {
    private final Map<String, Object> options = new HashMap<String, Object>();
    private final Map<String, ValueCallback<SetupTask>> callbacks = new HashMap<String, ValueCallback<SetupTask>>();
    private Throwable exception;

    public SetupTask setup(String key, Object value) {
        options.put(key, value);
        return this;
    }

    /**
     * Sets the callback of an event: "setup", "load", "init", "switch" or "exception".
     */
    public SetupTask onEvent(String event, ValueCallback<SetupTask> callback) {
        callbacks.put(event, callback);
        return this;
    }

    /**
     * Runs the set-up on the caller's thread. The system web view needs nothing but the "CONTEXT" option, so
     * this fires "setup", "load", "init" and "switch" at once, or "exception" when that option is missing.
     */
    public void start() {
        if (!(options.get("CONTEXT") instanceof Context)) {
            exception = new IllegalStateException("set-up option CONTEXT is missing");
            fire("exception");
            return;
        }
        fire("setup");
        fire("load");
        fire("init");
        fire("switch");
    }

    /**
     * Why the set-up failed, or null.
     */
    public Throwable getException() {
        return exception;
    }

    private void fire(String event) {
        ValueCallback<SetupTask> callback = callbacks.get(event);
        if (callback != null) {
            callback.onReceiveValue(this);
        }
    }
}
