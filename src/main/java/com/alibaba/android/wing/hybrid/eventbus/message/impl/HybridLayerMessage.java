/*
 * Pairs a HybridEventMessage with the inherited view-model filter, so the event reaches only
 * components whose model passes canBeProcessed.
 */
package com.alibaba.android.wing.hybrid.eventbus.message.impl;

import com.alibaba.android.wing.hybrid.eventbus.message.HybridViewModel;

public class HybridLayerMessage extends HybridViewModelMessage {

    private final HybridEventMessage eventMessage;

    public HybridLayerMessage(HybridViewModel model, HybridEventMessage eventMessage) {
        super(model);
        this.eventMessage = eventMessage;
    }

    public HybridEventMessage getEventMessage() {
        return eventMessage;
    }

}
