/*
 * Bean that fastjson fills from productInfo.json. ds stays raw JSON so each view's data-service
 * entry can be looked up by key, and views holds the ViewModel of each view under its key.
 */
package com.alibaba.android.wing.product.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Resources of one page or module from {@code productInfo.json}: its data-service entries
 * ({@code ds}, keyed by view) and its views.
 */
public class ViewResource {

    private JSONObject ds;
    private Map<String, ViewModel> views;

    public JSONObject getDs() {
        return ds;
    }

    public void setDs(JSONObject ds) {
        this.ds = ds;
    }

    public void setViews(Map<String, ViewModel> views) {
        this.views = views;
    }
}
