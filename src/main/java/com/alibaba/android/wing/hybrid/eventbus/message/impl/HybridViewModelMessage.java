/*
 * Base class for messages aimed at components chosen by view model. canBeProcessed tests a
 * component's WingHybridViewComponentModel against the stored HybridViewModel, and subclasses add
 * their own payload on top of this filter.
 */
package com.alibaba.android.wing.hybrid.eventbus.message.impl;

import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridViewModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;

public class HybridViewModelMessage implements HybridBackgroundThreadMessage {

    private final HybridViewModel model;

    public HybridViewModelMessage(HybridViewModel model) {
        this.model = model;
    }

    public HybridViewModel getModel() {
        return model;
    }

    public boolean canBeProcessed(WingHybridViewComponentModel wingHybridViewComponent) {

        String modelLayerId = model.getLayerId();
        WingHybridLayoutAreaModel.AreaType modelAreaType = model.getAreaType();
        String modelProductName = model.getProductName();
        String modelUrl = model.getUrl();
        int modelIndex = model.getIndex();

        WingHybridLayoutAreaModel.AreaType areaType = wingHybridViewComponent.getAreaType();
        String productName = wingHybridViewComponent.getProductName();
        String defaultURL = wingHybridViewComponent.getUrl();
        int index = wingHybridViewComponent.getIndex();
        String layerId = wingHybridViewComponent.getLayerId();

        // A criterion is skipped when unset (null, or an index of -1 or below); otherwise it needs
        // an exact equals match, and all five must pass. Example: a model with only productName
        // "a" and index 2 accepts product "a" at index 2 in any layer, area or url, but rejects
        // index 3. A null model throws at the first getter.
        return (modelLayerId == null || modelLayerId.equals(layerId))
                && (modelAreaType == null || modelAreaType.equals(areaType))
                && (modelProductName == null || modelProductName.equals(productName))
                && (modelUrl == null || modelUrl.equals(defaultURL)) && (modelIndex <= -1 || modelIndex == index);
    }

}
