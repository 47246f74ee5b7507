/*
 * Converts between j2v8 handles and plain Java collections. toMap flattens a V8 object into string
 * values, serialising non-strings with fastjson. toV8Object, toV8Array and toV8Value recurse
 * through each other over nested maps and lists, and each level's V8 handle is released once its
 * parent holds the value. Like all j2v8 calls, these must run on the thread that holds the
 * runtime's lock.
 */
package com.alibaba.android.wing.util;

import com.alibaba.fastjson.JSON;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;
import com.eclipsesource.v8.utils.V8ObjectUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between V8 objects and Java maps. Unlike j2v8's V8ObjectUtils, toV8Object accepts the
 * values fastjson parses to (BigDecimal, Long, JSONObject, JSONArray); every number becomes a JS
 * number (a double).
 */
public class J2V8Utils {

    /**
     * Reads the object's own properties as strings: strings as they are, other values as JSON
     * text. null and undefined properties are left out.
     */
    public static Map<String, String> toMap(V8Object object) {
        Map<String, String> result = new HashMap<String, String>();
        // Nested objects and arrays arrive here as Java maps and lists, so a property {a:1} is
        // stored as the text {"a":1}.
        for (Map.Entry<String, ? super Object> entry : V8ObjectUtils.toMap(object).entrySet()) {
            Object value = entry.getValue();
            // Values still wrapped as a V8Value, undefined among them, are skipped rather than
            // serialised.
            if (value == null || value instanceof V8Value) {
                continue;
            }
            result.put(entry.getKey(), value instanceof String ? (String) value : JSON.toJSONString(value));
        }
        return result;
    }

    /**
     * Builds a V8 object from the map, converting nested maps and lists. The caller releases it.
     */
    public static V8Object toV8Object(V8 v8, Map<String, ?> map) {
        V8Object object = new V8Object(v8);
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                object.addNull(key);
            } else if (value instanceof Boolean) {
                object.add(key, (Boolean) value);
            } else if (value instanceof Number) {
                // A Long above 2^53 loses precision here, e.g. 9007199254740993 becomes
                // 9007199254740992.
                object.add(key, ((Number) value).doubleValue());
            } else if (value instanceof Map || value instanceof List) {
                V8Value child = toV8Value(v8, value);
                object.add(key, child);
                // The parent now references the value inside V8, so this frees only the Java
                // handle; without it each nested map or list would leave one handle unreleased.
                child.release();
            } else {
                object.add(key, String.valueOf(value));
            }
        }
        return object;
    }

    private static V8Array toV8Array(V8 v8, List<?> list) {
        V8Array array = new V8Array(v8);
        for (Object value : list) {
            if (value == null) {
                array.pushNull();
            } else if (value instanceof Boolean) {
                array.push((Boolean) value);
            } else if (value instanceof Number) {
                array.push(((Number) value).doubleValue());
            } else if (value instanceof Map || value instanceof List) {
                V8Value child = toV8Value(v8, value);
                array.push(child);
                child.release();
            } else {
                array.push(String.valueOf(value));
            }
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private static V8Value toV8Value(V8 v8, Object value) {
        // Reached only after a Map-or-List check, so the other branch always gets a List; map keys
        // are taken to be strings through the unchecked cast.
        return value instanceof Map ? toV8Object(v8, (Map<String, ?>) value) : toV8Array(v8, (List<?>) value);
    }
}
