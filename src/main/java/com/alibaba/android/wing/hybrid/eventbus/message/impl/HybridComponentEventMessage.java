/*
 * Immutable event sent by name to a set of component ids, with an optional payload. The three
 * constructors build the id set in different ways, from a given set, from one id or from an int
 * array. All three then fold the varargs into the single param field by the same rule.
 */
package com.alibaba.android.wing.hybrid.eventbus.message.impl;

import com.alibaba.android.wing.hybrid.eventbus.message.HybridBaseMessage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HybridComponentEventMessage implements HybridBaseMessage {

    private final Set<Integer> componentIdSet;
    private final String       eventName;
    private final Object       param;

    public HybridComponentEventMessage(Set<Integer> componentIdSet, String eventName, Object... params) {
        // Wraps the caller's set without copying it, so later changes to that set show through. A
        // null set throws NullPointerException.
        this.componentIdSet = Collections.unmodifiableSet(componentIdSet);
        this.eventName = eventName;
        // Folds the varargs into one value. No params or a null array gives null, one param gives
        // that object itself, and two or more keep the whole Object[] array, so readers of
        // getParam must check for an array.
        if (params != null && params.length > 1) {
            param = params;
        } else {
            if (params != null && params.length != 0) {
                param = params[0];
            } else {
                param = null;
            }
        }
    }

    public HybridComponentEventMessage(int componentId, String eventName, Object... params) {
        Set<Integer> tmpSet = new HashSet<Integer>();
        tmpSet.add(componentId);
        this.componentIdSet = Collections.unmodifiableSet(tmpSet);
        this.eventName = eventName;
        if (params != null && params.length > 1) {
            param = params;
        } else {
            if (params != null && params.length != 0) {
                param = params[0];
            } else {
                param = null;
            }
        }
    }

    public HybridComponentEventMessage(int[] componentIds, String eventName, Object... params) {
        Set<Integer> tmpSet = new HashSet<Integer>();
        // A null array throws NullPointerException here, and repeated ids collapse into one set
        // entry.
        for (int componentId : componentIds) {
            tmpSet.add(componentId);
        }
        this.componentIdSet = Collections.unmodifiableSet(tmpSet);
        this.eventName = eventName;
        if (params != null && params.length > 1) {
            param = params;
        } else {
            if (params != null && params.length != 0) {
                param = params[0];
            } else {
                param = null;
            }
        }
    }

    public Set<Integer> getComponentIdIdSet() {
        return componentIdSet;
    }

    public String getEventName() {
        return eventName;
    }

    public Object getParam() {
        return param;
    }

}
