/*
 * Declares the main-thread handler through which a component receives lifecycle messages.
 */
package com.alibaba.android.wing.hybrid.layout.component;

import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;

public interface WingHybridLifecycleInterface {

    void onEventMainThread(HybridLifecycleMessage messge);

}
