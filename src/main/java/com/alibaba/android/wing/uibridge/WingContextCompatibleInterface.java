package com.alibaba.android.wing.uibridge;

import com.alibaba.android.wing.core.WingContext;

/**
 * Implemented by the host Activity that holds a wing page.
 */
public interface WingContextCompatibleInterface {

    /** The page context this Activity drives (a WingContextImpl). */
    WingContext getWingContext();
}
