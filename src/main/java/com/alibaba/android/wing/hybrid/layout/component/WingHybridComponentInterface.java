/*
 * Contract for a hybrid layout component. It receives event bus messages through one handler per
 * thread mode and takes named triggers with a parameter. It also exposes its default and current
 * bounds and its transparency, and holds its WingHybridViewComponentModel and an integer id.
 */
package com.alibaba.android.wing.hybrid.layout.component;

import android.graphics.Rect;

import com.alibaba.android.wing.hybrid.eventbus.message.HybridAsyncMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBaseMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridMainThreadMessage;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;

import java.util.concurrent.atomic.AtomicInteger;

public interface WingHybridComponentInterface extends WingHybridLifecycleInterface {

    void trigger(String eventName, Object param);

    void onEventMainThread(HybridMainThreadMessage messge);

    void onEventBackgroundThread(HybridBackgroundThreadMessage messge);

    void onEventAsync(HybridAsyncMessage messge);

    void onEvent(HybridBaseMessage messge);

    public Rect getDefaultRect();

    public Rect getCurrentRect();

    public boolean isTransparent();

    public WingHybridViewComponentModel getHybridViewModel();

    public void setHybridViewModel(WingHybridViewComponentModel hybridViewModel);

    int getComponentId();

    /**
     * Interface fields are implicitly static and final, so this one counter, starting at 0, is
     * shared by every implementer.
     */
    AtomicInteger WING_HYBRID_COMPONENT_UNIQUE_ID = new AtomicInteger();

}
