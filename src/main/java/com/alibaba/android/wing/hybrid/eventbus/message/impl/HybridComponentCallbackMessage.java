/*
 * Carries a callback id and its parameter to a set of components. As a base message, it is
 * delivered on the posting thread.
 */
package com.alibaba.android.wing.hybrid.eventbus.message.impl;

import com.alibaba.android.wing.hybrid.eventbus.message.HybridBaseMessage;

import java.util.Collections;
import java.util.Set;

/**
 * Answers a JS callback in the components whose ids are in the set.
 */
public class HybridComponentCallbackMessage implements HybridBaseMessage {

    private final Set<Integer> componentIdSet;
    private final int          callbackId;
    private final Object       param;

    public HybridComponentCallbackMessage(Set<Integer> componentIdSet, int callbackId, Object param) {
        // A read-only view, not a copy: later changes to the caller's set still show through, and
        // a null set throws NullPointerException.
        this.componentIdSet = Collections.unmodifiableSet(componentIdSet);
        this.callbackId = callbackId;
        this.param = param;
    }

    public Set<Integer> getComponentIdIdSet() {
        return componentIdSet;
    }

    public int getCallbackId() {
        return callbackId;
    }

    public Object getParam() {
        return param;
    }
}
