/*
 * Keeps DSEntry values in an in-memory LRU whose capacity is measured in bytes; it evicts the
 * least recently used entries and drops expired ones when they are read.
 */
package com.alibaba.android.wing.data.cache;

import android.support.v4.util.LruCache;

import com.alibaba.android.wing.util.log.WingLOG;

public class MemoryDSLruCache extends LruCache<String, DSEntry> implements DSCache {
    private final String TAG = this.getClass().getSimpleName();

    public MemoryDSLruCache(int maxByteSize) {
        super(maxByteSize);
    }

    @Override
    protected int sizeOf(String key, DSEntry value) {
        return value.size();
    }

    @Override
    public DSEntry getDS(String key) {
        key = encodeKey(key);
        DSEntry dsMemCache = get(key);
        if (dsMemCache == null) {
            dsMemCache = null;
        } else if (isExpired(dsMemCache.expiredTime())) {
            remove(key);
            dsMemCache = null;
            WingLOG.v(TAG, "Retrieved item from Mem Cache expired");
        } else {
            WingLOG.v(TAG, "Retrieved item from Mem Cache");
        }
        return dsMemCache;
    }

    @Override
    public void putDS(String key, DSEntry data) {
        WingLOG.v(TAG, "Added item to Mem Cache");
        put(encodeKey(key), data);
    }

    @Override
    public String encodeKey(String key) {
        // Uses the same hashing as DiskDSLruCache, so a key maps to the same encoded form in both
        // caches.
        return String.valueOf(key.hashCode());
    }

    private boolean isExpired(long expiredTime) {
        return System.currentTimeMillis() > expiredTime;
    }
}
