/*
 * Callback through which the Wing container delivers typed messages with a Bundle payload.
 */
package com.alibaba.android.wing;

import android.os.Bundle;

public interface WingCallback {
    /**
     * 接收wing内部容器发来的消息
     */
    void onMessage(WingContextImpl context, int type, Bundle data);
}
