/*
 * Adds one EventBus constant; as an interface field it is static, so every implementer shares that
 * single bus.
 */
package com.alibaba.android.wing;

import com.alibaba.android.wing.hybrid.eventbus.EventBus;
import com.alibaba.android.wing.uibridge.WingContextCompatibleInterface;

public interface WingContextCompatibleExtInterface extends WingContextCompatibleInterface {
    /**
     * Activity消息总线
     */
    EventBus WING_ACTIVITY_BUS = new EventBus();
}
