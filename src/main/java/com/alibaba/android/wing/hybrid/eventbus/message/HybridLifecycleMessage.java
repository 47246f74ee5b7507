/*
 * Immutable carrier of a lifecycle step and its target layer. Because it is a main-thread message,
 * subscribers get it through onEventMainThread on the main thread.
 */
package com.alibaba.android.wing.hybrid.eventbus.message;

/**
 * Passes an Activity lifecycle step to the components of one layer, or of all layers when the
 * layer id is null.
 */
public class HybridLifecycleMessage implements HybridMainThreadMessage {

    public enum LifecycleType {
        onCreate, onRestart, onStart, onResume, onPause, onStop, onDestroy
    }

    private final LifecycleType type;
    private final String        layerId;

    public HybridLifecycleMessage(LifecycleType type, String layerId) {
        this.type = type;
        this.layerId = layerId;
    }

    public LifecycleType getType() {
        return type;
    }

    public String getLayerId() {
        return layerId;
    }

    @Override
    public String toString() {
        // Prints both fields; a null layer id prints as the text null.
        return "HybridLifecycleMessage{type=" + type + ", layerId=" + layerId + "}";
    }
}
