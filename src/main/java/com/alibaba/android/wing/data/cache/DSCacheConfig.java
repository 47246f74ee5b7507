/*
 * Reads a cache configuration from JSON and maps its numeric cacheType to the CacheType enum.
 */
package com.alibaba.android.wing.data.cache;

import com.alibaba.fastjson.JSONObject;

public class DSCacheConfig {

    public static enum CacheType {MEMORY, DISK}

    /**
     * @see com.alibaba.android.wing.data.cache.DSCacheConfig.CacheType
     */
    private int cacheType;
    private long expiredTime;

    public DSCacheConfig(JSONObject jsonObject) {
        this.cacheType = jsonObject.getIntValue("cacheType");
        this.expiredTime = jsonObject.getLongValue("expiredTime");
    }

    /**
     * 0 gives MEMORY and 1 gives DISK; any other number, including a missing field that fastjson
     * reads as 0, falls back to MEMORY.
     */
    public CacheType cacheType() {
        CacheType type = null;
        switch (cacheType) {
            case 0:
                type = CacheType.MEMORY;
                break;
            case 1:
                type = CacheType.DISK;
                break;
            default:
                type = CacheType.MEMORY;
        }
        return type;
    }

    public long expiredTime() {
        return expiredTime;
    }
}
