/*
 * Serves the "loader" bridge call, which rewrites a resource URL to the local wz protocol and, for
 * text resources, returns the content held in the wing cache in the same call.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;

import java.util.HashMap;
import java.util.Map;

/**
 * file load,目前开放js中使用同步方式直接获取一个本地文件的文本内容例如htm,css等
 * 
 */
public class FileLoaderHandler implements JSNativeInterface {

    private final static String SPLIT = "://";


    /**
     * Returns null for null params. An empty array throws. The URL's scheme, or "wz://" in front
     * of a URL without one, gives the wz URL.
     */
    @Override
    public JSNativeResult handler(JSBridgeContext ctx, String... params) {

        if (params == null)
            return null;

        JSNativeResult rt = new JSNativeResult();
        Map<String, Object> data = new HashMap<String, Object>();
        rt.data = data;

        String url = params[0];
        String type = "text";
        int ix = url.indexOf(SPLIT);
        if (ix != -1) {
            type = url.substring(0, ix);
        }

        data.put("protocol", "wz");//替换为本地协议
        rt.success = true;

        url = "wz" + (ix != -1 ? url.substring(ix) : SPLIT + url);

        data.put("url", url);
        if (type.equals("text")) {
            CacheItem item = BeanFactory.wingCache.get(url);
            // A cache miss yields an empty string under content rather than leaving the key out.
            String content = "";
            if (item != null)
                content = item.getCacheAsString();
            data.put("content", content);
        }

        return rt;
    }

    @Override
    public String getAPIName() {
        return "loader";
    }

}
