/*
 * Plain holder for one layout row that fastjson reads and writes through its getters and setters.
 * The url, type and height come from the JSON. The view is attached later at runtime, and its
 * JSONField flags keep it out of both writing and parsing.
 */
package com.alibaba.android.wing.product.model;

import android.view.View;

import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * One row of a {@link Layout}: the component {@code url} it shows (empty for the page itself),
 * its component {@code type} (default view) and its {@code height} in dp. The view built for it
 * by {@code ProductLayoutCacheUtil} is kept here.
 */
public class LayoutInfo {

    private String url;
    private WingHybridViewComponentModel.ComponentType type;
    private float height;
    /**
     * Runtime only. Once set, it is reused, because ProductLayoutCacheUtil skips every row whose
     * view is already non-null.
     */
    private View view;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public WingHybridViewComponentModel.ComponentType getType() {
        return type;
    }

    public void setType(WingHybridViewComponentModel.ComponentType type) {
        this.type = type;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * The view of this row, or null before it is built.
     */
    @JSONField(serialize = false)
    public View getView() {
        return view;
    }

    @JSONField(deserialize = false)
    public void setView(View view) {
        this.view = view;
    }
}
