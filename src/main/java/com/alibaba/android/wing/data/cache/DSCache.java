/*
 * Contract that both the memory and disk caches implement to store DSEntry values under string
 * keys.
 */
package com.alibaba.android.wing.data.cache;

public interface DSCache {
    DSEntry getDS(String key);

    void putDS(String key, DSEntry data);

    String encodeKey(String key);
}
