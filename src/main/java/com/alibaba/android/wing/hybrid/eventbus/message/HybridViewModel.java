/*
 * Carries the match criteria that HybridViewModelMessage.canBeProcessed compares with a
 * component's model: area type, product name, url, index and layer id. A null field or an index of
 * -1 or below is a wildcard there, so an instance from the no-arg constructor matches every
 * component.
 */
package com.alibaba.android.wing.hybrid.eventbus.message;

import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;

public class HybridViewModel implements HybridBaseMessage {

    public static final String DEFAULT_LAYERID = "default";

    private WingHybridLayoutAreaModel.AreaType areaType = null;
    private String productName = null;
    private String url = null;
    /**
     * Default -1 switches off index matching, because canBeProcessed accepts any component index
     * when this is -1 or lower.
     */
    private int index = -1;
    private String layerId;

    public HybridViewModel() {
    }

    public HybridViewModel(WingHybridLayoutAreaModel.AreaType areaType, String productName, String url, int index,
            String layerId) {
        this.areaType = areaType;
        this.productName = productName;
        this.url = url;
        this.index = index;
        this.layerId = layerId;
    }

    public WingHybridLayoutAreaModel.AreaType getAreaType() {
        return areaType;
    }

    public void setAreaType(WingHybridLayoutAreaModel.AreaType areaType) {
        this.areaType = areaType;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

}
