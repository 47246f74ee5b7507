/*
 * Load notification that adds a ProductURL and a data map to the view-model filter inherited from
 * HybridViewModelMessage.
 */
package com.alibaba.android.wing.hybrid.eventbus.message.impl;

import com.alibaba.android.wing.hybrid.eventbus.message.HybridViewModel;
import com.alibaba.android.wing.product.model.ProductURL;

import java.util.Map;

public class HybridOnLoadMessage extends HybridViewModelMessage {

    private final ProductURL prdURL;

    private final Map<String, Object> messageData;

    public HybridOnLoadMessage(HybridViewModel model, ProductURL prdURL, Map<String, Object> messageData) {
        super(model);
        this.prdURL = prdURL;
        // The map is kept as passed, not copied or wrapped, so the sender and the receivers share
        // it.
        this.messageData = messageData;
    }

    public ProductURL getProductURL() {
        return prdURL;
    }

    public Map<String, Object> getMessageData() {
        return messageData;
    }

}
