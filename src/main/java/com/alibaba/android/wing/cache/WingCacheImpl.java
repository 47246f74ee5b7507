package com.alibaba.android.wing.cache;

import android.text.TextUtils;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductIndexItem;
import com.alibaba.android.wing.util.UriUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class WingCacheImpl implements WingCache {
    private static final ConcurrentMap<String, CacheItem> RES_CACHE = new ConcurrentHashMap<String, CacheItem>();

    @Override
    public CacheItem get(String uri) {
        CacheItem item;
        // A null or empty uri yields null without touching the map, which would reject a null key.
        if (TextUtils.isEmpty(uri)) {
            item = null;
        } else {
            item = RES_CACHE.get(uri);
            // The check and the put are separate steps, so concurrent callers may each build an
            // item, and the last put stays.
            if (item == null) {
                item = createCacheItem(uri);
                if (item != null) {
                    // The key is the full uri including its query, so "?v=1" and "?v=2" get
                    // separate entries even though both items hold the stripped uri.
                    RES_CACHE.put(uri, item);
                }
            }
        }
        return item;
    }

    private CacheItem createCacheItem(String uri) {
        CacheItem item = null;
        if (!TextUtils.isEmpty(uri)) {
            if (uri.startsWith("wz://")) {
                //wz://xxx/xxx/xxx
                int qIdx = uri.indexOf('?');
                if (qIdx > 0) {
                    uri = uri.substring(0, qIdx);
                }
                ProductIndexItem prdIdxItem = Product.getProductIndexItemFromWingZipUrl(uri);
                if (prdIdxItem != null) {
                    item = new CacheItem(uri, prdIdxItem);
                }
            } else if (uri.startsWith("file://")){
                int qIdx = uri.indexOf('?');
                if (qIdx > 0) {
                    uri = uri.substring(0, qIdx);
                }
                File f;
                try {
                    // File(URI) needs an absolute, hierarchical file URI; malformed or unsuitable
                    // ones return null.
                    f = new File(new URI(uri));
                } catch (URISyntaxException e) {
                    return item;
                } catch (IllegalArgumentException e) {
                    // an address with a host or a fragment names no local file
                    return item;
                }
                // Directories, missing files and unreadable files yield null, which is not cached,
                // so they are checked again next time.
                if (f.exists() && f.isFile() && f.canRead()) {
                    item = new CacheItem(uri);
                }
            } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
                //对于http(s)资源，判断是否在产品内
                Product product = BeanFactory.productManager.getProductByUrlString(uri);
                if (product != null) {
                    // The third and fourth offsets are used as the path's start and end; a path
                    // start of zero or less gives no item.
                    int[] partIndexes = UriUtils.urlStringToSimpleUriPartIndexes(uri);
                    if (partIndexes[2] > 0) {
                        String pathStr = uri.substring(partIndexes[2], partIndexes[3]);
                        ProductIndexItem prdIdxItem = product.getPrdIdxItem(pathStr);
                        if (prdIdxItem != null) {
                            String uriStrReal = new StringBuilder().append("wz://").append(product.name).append(pathStr).toString();
                            item = new CacheItem(uriStrReal, prdIdxItem);
                        }
                    }
                }
            }
        }
        return item;
    }

    @Override
    public void clean() {
        // Drops every cached item; the next get rebuilds from current product and file state.
        RES_CACHE.clear();
    }
}
