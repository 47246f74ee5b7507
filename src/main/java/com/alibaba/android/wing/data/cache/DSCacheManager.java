/*
 * Hands out one lazily created memory cache and one lazily created disk cache, shared process-wide
 * through a static instance; the method is synchronized, so two threads never both create the same
 * cache.
 */
package com.alibaba.android.wing.data.cache;

import android.content.Context;

public class DSCacheManager {
    private volatile DSCache mMemoryDSCache;
    private volatile DSCache mDiskCache;
    private static DSCacheManager mInstance = new DSCacheManager();

    /**
     * The disk limit is 20 MiB (20,971,520 bytes) and the memory limit is 1 MiB (1,048,576 bytes),
     * with memory counted in DSEntry.size bytes.
     */
    private static final int DISKCACHESIZE = 1024 * 1024 * 20;
    private static final int MEMORYCACHESIZE = 1024 * 1024 * 1;

    public static synchronized DSCache getDSCache(Context context, DSCacheConfig.CacheType cacheType) {
        DSCache dsCache = null;
        if (cacheType == DSCacheConfig.CacheType.DISK) {
            if (mInstance.mDiskCache == null) {
                // The context is used only on first creation; later calls return the existing
                // cache, whatever context they pass.
                mInstance.mDiskCache = new DiskDSLruCache(context, "dscache", DISKCACHESIZE);
            }
            dsCache = mInstance.mDiskCache;
        } else {
            if (mInstance.mMemoryDSCache == null) {
                mInstance.mMemoryDSCache = new MemoryDSLruCache(MEMORYCACHESIZE);
            }
            dsCache = mInstance.mMemoryDSCache;
        }
        return dsCache;
    }
}
