/*
 * Builds fastjson objects without a null check per field; with a null value, an entry already
 * under the key stays untouched.
 */
package com.alibaba.android.wing.util;

import com.alibaba.fastjson.JSONObject;

/**
 * JSON helpers.
 */
public class JSONUtil {

    /** Puts the value under the key; a null value leaves the key out. */
    public static void put(JSONObject json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }
}
