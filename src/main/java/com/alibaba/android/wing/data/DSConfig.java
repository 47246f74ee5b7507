/*
 * Trims a data-service request to the parameter names its config allows. The constructor turns the
 * entry's params array into a set, and clearParams filters a request map against that set in
 * place.
 */
package com.alibaba.android.wing.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Config of one data service, kept in {@code Product.dsConfigCache} under
 * {@code <product>.<pages|modules>.<name>.<view>}. It is built from the {@code ds.<view>} entry of
 * the page or module in {@code productInfo.json}, whose optional {@code params} array names the
 * request parameters the service accepts.
 */
public class DSConfig {

    /**
     * Accepted parameter names; null when the entry names none, and then every parameter is sent.
     */
    private final Set<String> params;

    public DSConfig(JSONObject dsEntry) {
        JSONArray names = dsEntry == null ? null : dsEntry.getJSONArray("params");
        if (names == null) {
            params = null;
        } else {
            params = new HashSet<String>();
            for (int i = 0; i < names.size(); i++) {
                params.add(names.getString(i));
            }
        }
    }

    /**
     * Removes from {@code parameters}, in place, every parameter the service does not accept.
     */
    public void clearParams(JSONObject parameters) {
        if (params != null) {
            // keySet is a view of the map, so retainAll drops the entries themselves. For example,
            // params [id, page] turn {id:1, q:x} into {id:1}, and an empty params array removes
            // every parameter.
            parameters.keySet().retainAll(params);
        }
    }
}
