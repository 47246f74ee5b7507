/*
 * Looks up cache items for resource URIs and clears everything cached.
 */
package com.alibaba.android.wing.cache;

import com.alibaba.android.wing.cache.model.CacheItem;

public interface WingCache {
    CacheItem get(String uri);

    void clean();
}
