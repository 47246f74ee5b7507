/*
 * Background-thread message naming a ProductURL, with a close flag that defaults to 1 unless the
 * second constructor sets it.
 */
package com.alibaba.android.wing.hybrid.eventbus.message.impl;

import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.product.model.ProductURL;

public class HybridRemoveDuplicateActivityEventMessage implements HybridBackgroundThreadMessage {

    public ProductURL prdURL;

    /**
     * Volatile, so a write on one thread is seen by other threads reading this shared message.
     */
    public volatile int needClose = 1;

    public HybridRemoveDuplicateActivityEventMessage(ProductURL prdURL) {
        this.prdURL = prdURL;
    }

    public HybridRemoveDuplicateActivityEventMessage(ProductURL prdURL, int needClose) {
        this.prdURL = prdURL;
        this.needClose = needClose;
    }

}
