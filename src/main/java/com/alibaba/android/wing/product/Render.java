/*
 * Produces the HTML for one product view and stores it, with a file path, for the caller to read
 * through the two getters after render returns. Remote product URLs are only rewritten. Local
 * views collect package, module, view, query, form and product name into a string map and fetch
 * data-source json when a ds name is given. They are then rendered on a development server,
 * through JavascriptRender, or by filling ${key} placeholders in the cached template. Data-source
 * calls run on one shared thread with a timeout, and a static map shares each API's json across
 * instances, so a second render of the same API waits instead of calling again.
 */
package com.alibaba.android.wing.product;

import android.os.Message;
import android.text.TextUtils;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.data.DSConfig;
import com.alibaba.android.wing.data.cache.DSCache;
import com.alibaba.android.wing.data.cache.DSCacheConfig;
import com.alibaba.android.wing.data.cache.DSCacheManager;
import com.alibaba.android.wing.data.cache.DSEntry;
import com.alibaba.android.wing.data.source.DataSource;
import com.alibaba.android.wing.exception.UnLoginException;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.product.model.RemoteProductURL;
import com.alibaba.android.wing.product.model.ViewResource;
import com.alibaba.android.wing.product.util.DebugUtil;
import com.alibaba.android.wing.util.DevelopUtil;
import com.alibaba.android.wing.util.JSONUtil;
import com.alibaba.android.wing.util.NetWorkUtils;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.android.wing.util.http.HttpClient;
import com.alibaba.android.wing.util.log.MonitorUtil;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Render {
    private static final String TAG = "Render";
    /**
     * Written in place of any ${key} whose key has no value in the render map.
     */
    private static final String NULL = "null";

    public static final String VIEW_MODE = "view_mode";
    public static final String HTM_PREFIX = "wcache.";
    public static final String HTM_EXT = ".htm";
    public static final String MODULE_JSON = "module.json";
    /**
     * Value held in DS_CACHE while the first render of that API is still fetching its data.
     */
    public static final String GETTING_FLAG = "GETTING";

    /**
     * Shared by every Render and maps an API name such as a/b/c/d to its json or to GETTING_FLAG.
     * This class never removes entries, so once an entry is filled, later renders of the same API
     * reuse the stored json without calling the data source.
     */
    public static final ConcurrentMap<String, String> DS_CACHE = new ConcurrentHashMap<String, String>();

    /**
     * Set by render: the base URL plus .htm for local views, or the rewritten URL for remote ones.
     */
    private String resultFilePath;
    /**
     * The produced page, or the marker __Remote__ for remote product URLs.
     */
    private String resultHTML;
    public WingContextImpl context;

    /**
     * Static and single-threaded, so data-source calls from all instances run one at a time in
     * submit order.
     */
    private static final ExecutorService dsThreadPool = Executors.newSingleThreadExecutor();

    public Render(WingContextImpl context){
        this.context = context;
    }

    /**
     * 真实的渲染
     * @param vi 页面URL
     * @param config 表单数据（form）
     * @param idx 页面模板
     * @param params 追加到url参数中的视图参数
     * @return 是否渲染成功
     */
    public boolean render(ProductURL vi, String config, CacheItem idx,Map params){
        // Passes a null ds, so no data source is called and the view renders with ds set to {}.
        return render(vi,null,config,idx,params);
    }


    /**
     * Returns false only when interrupted while waiting for another render's data; every other
     * path sets resultHTML and returns true. ds is a dot-separated name with at least four parts,
     * such as a.b.c.d, or null or N/A for no data.
     */
    public boolean render(ProductURL vi,String ds, String config, CacheItem idx,Map params){
        /**
         * 1. 调用数据获取服务
         * 2. 进行渲染
         * 3. return
         */

        String view = vi.getParam(VIEW_MODE) != null ? vi.getParam(VIEW_MODE) : "view";

        String viewPath = vi.getSimplePath();
        // Drops one trailing slash so the split below yields no empty last part; /prod/home/
        // becomes /prod/home.
        if(viewPath.endsWith("/")) viewPath = viewPath.substring(0,viewPath.length() - 1);

        Product p = vi.getProduct();


        // Remote URLs skip data and templates: only the URL is rewritten, and resultHTML gets the
        // marker __Remote__.
        if(vi instanceof RemoteProductURL){
            String renderURL = vi.getRawUrl();
            if(renderURL.startsWith("http://winport.m.1688.com")){
                // 25 is the length of the matched host prefix, so only the path and query after it
                // are kept, behind the render server host and /winport.
                renderURL = HttpClient.RENDER_SERVER_HOST + "/winport" + renderURL.substring(25);
            }
            // Plural segments become singular, so /pages/home turns into /page/home; replace
            // changes every occurrence.
            if(renderURL.contains("/pages/")){
                renderURL = renderURL.replace("/pages/","/page/");
            }
            if(renderURL.contains("/modules/")){
                renderURL = renderURL.replace("/modules/","/module/");
            }
            this.resultFilePath = renderURL;
            this.resultHTML = "__Remote__";
            return true;
        }

        Map<String,String> renderDataTmp = new HashMap<String,String>();

        // 1. 设置产品信息（N）
        // 格式：productName.pages / modules . pageName . viewName . block(N)
        String[] pathes = viewPath.split("/");
        // Part 0 of the split is skipped: /prod/home gives ["", "prod", "home"], that is, package
        // prod and module home. At least two segments after part 0 are needed, or indexing throws.
        String productName = pathes[1];
        String pageName = pathes[2];
        renderDataTmp.put("package", productName);
        renderDataTmp.put("module", pageName);
        renderDataTmp.put("view",view);
        // Extra params are written into the map that getParams returns, replacing entries with the
        // same key; values go in through toString and so must be non-null.
        Map<String,String> paramsMap = vi.getParams();
        if(params != null){
            for(Object key : params.keySet()){
                paramsMap.put((String)key,params.get(key).toString());
            }
        }

        // The merged parameters reach the template as a single JSON object string under query.
        String query = JSON.toJSONString(paramsMap);
        renderDataTmp.put("query", query);

        // A null config renders as an empty form object.
        String form = "{}";
        if(config != null){
            renderDataTmp.put("form",config);
        }else{
            renderDataTmp.put("form",form);
        }

        renderDataTmp.put("productName",p.name);//附加产品名称

        String APIName = "";
        // Data is skipped, and ds is an empty object, when remote render is allowed or when no
        // data source is named.
        if(DebugUtil.allowRemoteRender() || "N/A".equals(ds) || ds == null){
            renderDataTmp.put("ds", "{}");
        }else{
            // 2. 调用后台获取数据
            String[] temps = ds.split("\\.");
            // For ds a.b.c.d these become product b, page c and view d, while invokeDS takes
            // product a from the first part; APIName becomes a/b/c/d.
            productName = temps[1];
            pageName = temps[2];
            view = temps[3];
            // 因为有时dsName不是当前productName的，所以强制从ds路径中获取进行调用
            APIName = ds.replaceAll("\\.", "/");
            APIName = APIName.intern();

            // 同一接口已在请求中时，轮询等待其结果（最多约5秒）
            String ds_json = DS_CACHE.putIfAbsent(APIName,GETTING_FLAG);
            if(ds_json!= null){
                // 1000 polls of 5 ms each cap the wait at about 5 seconds. If the flag is still
                // there after that, the view renders with ds set to {}.
                int count = 1000;
                while (ds_json!=null && ds_json.equals(GETTING_FLAG)){
                    if(count-- <= 0){
                        break;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        // An interrupt ends this render with false before any HTML is produced.
                        return false;
                    }
                    ds_json = DS_CACHE.get(APIName);
                }
                if(!TextUtils.isEmpty(ds_json) && !ds_json.equals(GETTING_FLAG)) {
                    renderDataTmp.put("ds", ds_json);
                } else{
                    renderDataTmp.put("ds", "{}");
                }
            }else{

                if(WingConstants.allowMonitor)MonitorUtil.log("Start Call DS:",context.getViewURL());
                try {
                    invokeDS(vi, ds, config, productName, pageName, view, viewPath, renderDataTmp, pathes, APIName);
                } catch (RuntimeException e) {
                    // e.g. ds names a product that is not installed: renders with no data, and the
                    // in-flight flag is replaced below so that waiting renders go on
                    WingLOG.e(TAG, "CallDS fail!", e);
                }
                // Whatever invokeDS stored, including a string that starts with ERR:, replaces
                // GETTING_FLAG so waiting renders stop polling. A missing or empty result is
                // stored as {}.
                String dsJson = renderDataTmp.get("ds");
                if(!TextUtils.isEmpty(dsJson)){
                    DS_CACHE.put(APIName, dsJson);
                    if(WingConstants.allowMonitor)MonitorUtil.log("END Call DS:",context.getViewURL());
                }else{
                    renderDataTmp.put("ds", "{}");
                    DS_CACHE.put(APIName, "{}");
                    if(WingConstants.allowMonitor)MonitorUtil.log("END Call DS With Empty Result:",context.getViewURL());
                }

            }
        }

        // Set before the HTML; the remote, native and file branches below all keep this path.
        this.resultFilePath = vi.getBaseURL() + HTM_EXT;




        String location = null;
        // In development mode the page is rendered by the server that DevelopUtil names and
        // fetched back as a string.
        boolean isRemote = DevelopUtil.getRemoteFlag();

        String result = null;
        if(isRemote){
            location = "wz://wing.android.js";
            String serverIP = DevelopUtil.getServerIP();
            // urlHandler encodes the page address, so it travels as the single value after url=.
            String urlRoot = serverIP + "/renderRemote?js=" + location + "&url=";
            String u = this.urlHandler(vi.getBaseURL(), vi.getParams(), renderDataTmp.get("view"));
            result = HttpClient.sendGetWithStringResult(urlRoot + u);
            this.resultHTML = result;
            // sendGetWithStringResult gives "" when the server fails: render locally then
            if(!TextUtils.isEmpty(this.resultHTML))return true;
        }
        // JavascriptRender is used only when it is initialised and the product's wing config sets
        // nativeRender to true; otherwise the template cached in idx is filled.
        if(p.wing != null && JavascriptRender.isHasInit() && p.wing.getBooleanValue("nativeRender")){
            this.resultHTML = JavascriptRender.render(vi, renderDataTmp);
            return true;
        }else{
            return renderFile(renderDataTmp, idx, params);
        }
    }

    /**
     * Drops the first seven characters of url and splits the rest on '/'. For a suffix a/bs/c with
     * view mode view, it gives a plus the fixed domain suffix, then /b/c/view.html, after dropping
     * the last character of the second segment. Non-empty params are appended as key=value& pairs
     * followed by t=<current millis>, and the whole string is then URL-encoded as one value.
     */
    private String urlHandler(String url, Map<String,String> paramMap, String viewMode) {
        String suffix = url.substring(7);
        String[] match = suffix.split("/");
        String domain = match[0] + ".1688.com";
        String path = match[1].substring(0,match[1].length()-1);
        String page = match[2];
        String t = domain + "/" + path + "/" + page + "/" + viewMode + ".html";
        if(paramMap != null && !paramMap.isEmpty()){
            t += "?";
            for(String key : paramMap.keySet()){
                String value = paramMap.get(key);
                value = key + "=" + value + "&";
                t += value;
            }
            long timestamp = new Date().getTime();
            t += "t=" + String.valueOf(timestamp);
        }
        try {
            // UTF-8 is a charset Java always supports, so the empty catch never runs.
            t = URLEncoder.encode(t,"UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return t;
    }

    /**
     * Builds the data-source request JSON and hands it to callDS. If the product has no DSConfig
     * for ds, nothing is fetched and renderDataTmp gets no ds entry, which render then stores as
     * {}. render always passes a non-null ds, so it takes the first branch: for a.b.c.d the
     * request carries productName a, ds b.c.d and product a's version.
     */
    private void invokeDS(ProductURL url, String ds, String config, String productName, String pageName, String view, String viewPath, Map<String, String> renderDataTmp, String[] pathes, String APIName) {
        final JSONObject json = new JSONObject();
        Product product = null;
        if(ds != null){
            int perioPos = ds.indexOf('.');
            String s_productName = ds.substring(0, perioPos);
            JSONUtil.put(json,"ds",ds.substring(perioPos + 1));
            JSONUtil.put(json,"version",BeanFactory.productManager.getProductByName(s_productName).version);
            JSONUtil.put(json,"productName",s_productName);
            product = BeanFactory.productManager.getProductByName(s_productName);
        }else{
            JSONUtil.put(json,"ds",viewPath);
            JSONUtil.put(json,"version",url.getProduct().version);
            JSONUtil.put(json,"productName",url.getProduct().name);
            ds = url.getProduct().name + "." + viewPath;
            product = url.getProduct();

        }

        // Looked up by the full dotted name, such as a.b.c.d.
        DSConfig dsConfig = (DSConfig) product.dsConfigCache.get(ds);

        if(dsConfig != null){
            JSONObject parameter = new JSONObject();
            // URL parameters pass through dsConfig.clearParams before being sent as parameter;
            // postData is the raw form string and type is the view name.
            parameter.putAll(url.getParams());
            dsConfig.clearParams(parameter);
            JSONUtil.put(json,"parameter",parameter);
            JSONUtil.put(json,"postData",config);
            JSONUtil.put(json,"type",view );
            DSCacheConfig dsCacheConfig = findDSCacheConfig(ds);
            callDS(json, renderDataTmp, APIName, dsCacheConfig);
        }
    }

    /**
     * Finds the cache settings for a data source. Slashes become dots; then, for a.b.c.d, it reads
     * product a's resource b.c and the config.cache object under ds key d, or under view when
     * there are only three parts. It returns null when any step is missing, which turns caching
     * off in callDS.
     */
    private DSCacheConfig findDSCacheConfig(String ds) {
        String r = ds.contains("/")?ds.replace('/','.'):ds;
        String[] split = r.split("\\.");
        String productName = split[0];
        String viewName = split[1] + "." + split[2];
        String dsViewKey;
        if(split.length == 3){
            dsViewKey = "view";
        }else {
            dsViewKey = split[3];
        }

        Product product  = BeanFactory.productManager.getProductByName(productName);
        DSCacheConfig dsCacheConfig = null;
        if(product != null){
            ViewResource resource = product.resource.get(viewName);
            if(resource != null && resource.getDs() != null && resource.getDs().getJSONObject(dsViewKey) != null && resource.getDs().getJSONObject(dsViewKey).getJSONObject("config") != null){
                JSONObject cache = resource.getDs().getJSONObject(dsViewKey).getJSONObject("config").getJSONObject("cache");
                if(cache != null){
                    dsCacheConfig = new DSCacheConfig(cache);
                }
            }
        }
        return dsCacheConfig;
    }

    /**
     * Fetches the data for one request, keyed by the request JSON text, and stores it under ds in
     * renderDataTmp. An entry returned by the configured DSCache is used without a call. Otherwise
     * the dataSource bean runs on the shared thread and this thread blocks for up to
     * WingConstants.dsTimeout ms. On failure no ds is stored: a login starts when the cause is
     * UnLoginException, and otherwise the context gets a message with what 404, or 408 on timeout.
     */
    private void callDS(final JSONObject json, Map<String, String> renderDataTmp, String APIName, DSCacheConfig dsCacheConfig) {
        DSCache dsCache = null;
        DSEntry dsCacheEntry = null;
        String key = json.toJSONString();
        if(dsCacheConfig != null){
            dsCache = DSCacheManager.getDSCache(Setting.getContext(), dsCacheConfig.cacheType());
            dsCacheEntry = dsCache.getDS(key);
        }

        if(dsCacheEntry != null){
            renderDataTmp.put("ds", dsCacheEntry.data());
        }else{
            Future<String> dsFuture = dsThreadPool.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    DataSource ds = BeanFactory.getBean("dataSource");
                    return ds.call(json);
                }
            });

            try {
                String dsJson = dsFuture.get(WingConstants.dsTimeout, TimeUnit.MILLISECONDS);
                if(!TextUtils.isEmpty(dsJson)){
                    renderDataTmp.put("ds", dsJson);
                    // Only native contexts fill JavascriptRender's cache, and strings starting
                    // with ERR: stay out of it even though they still reach renderDataTmp.
                    if(context.isNative && !dsJson.startsWith("ERR:")){
                        JavascriptRender.DS_CACHE.put(key,dsJson);
                    }
                    if(dsCache != null){
                        // Persisted with the expiry time from the view's cache config, under the
                        // same key used for the lookup above.
                        DSEntry entry = new DSEntry(dsJson,dsCacheConfig.expiredTime());
                        dsCache.putDS(json.toJSONString(),entry);
                    }
                }
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if(cause instanceof UnLoginException){
                    LoginHelper loginHelper = BeanFactory.getBean("loginHelper");
                    if(loginHelper != null)loginHelper.doLogin(context.getActivity());
                }else{
                    Message msg = Message.obtain();
                    msg.what = 404;
                    context.sendMessage(msg);
                }
            } catch (TimeoutException e) {
                // frees the single data thread for the calls queued behind this one
                dsFuture.cancel(true);
                Message msg = Message.obtain();
                msg.what = 408;
                context.sendMessage(msg);
            } catch (Exception e) {
                WingLOG.e(TAG, "CallDS fail!", e);
                Message msg = Message.obtain();
                msg.what = 404;
                context.sendMessage(msg);
            }
        }
    }

    public boolean renderFile(Map<String, String> config, CacheItem idx, Map params){
        /**
         * 数据里面可能有HTML标签（</script>），先将其拆成</scr"+"ipt>，避免提前结束页面中的脚本块
         */

        if(WingConstants.isDebug){
            WingLOG.d(TAG, "Render config is: " + JSON.toJSONString(config));
        }

        Iterator<Map.Entry<String,String>> it = config.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,String> cfg = it.next();
            if(cfg.getValue() != null){
                String value = cfg.getValue();
                int idx_script = value.indexOf("</script>");
                if (idx_script > -1){
                    StringBuilder valBuilder = new StringBuilder();
                    int start = 0;
                    while(idx_script > -1){
                        // Example: a</script>b becomes a</scr"+"ipt>b. 9 is the length of
                        // </script>, so scanning resumes right after each match.
                        valBuilder.append(value.substring(start, idx_script)).append("</scr\"+\"ipt>");
                        start = idx_script + 9;
                        idx_script = value.indexOf("</script>", start);
                    }
                    valBuilder.append(value.substring(start));
                    cfg.setValue(valBuilder.toString());
                }
            }else{
                // Removing through the iterator lets entries go during the loop without a
                // ConcurrentModificationException.
                it.remove();
            }
        }

        Map renderDataMap = new HashMap();
        if(params != null){
            Set eSet = params.entrySet();
            for(Object e : eSet){
                Map.Entry entry = (Map.Entry) e;
                renderDataMap.put(entry.getKey(),entry.getValue().toString());
            }
        }

        Set<String> productSet = BeanFactory.productManager.getAllProductName();
        for(String productName : productSet){
            renderDataMap.put(productName,"wz://" + productName);
        }

        // Points at the product being rendered, read from the productName entry that render adds.
        renderDataMap.put("productRoot", "wz://" + config.get("productName"));
        renderDataMap.put("wing.js", "wz://wing.android.js");
        renderDataMap.put("weinre.js", Setting.getWeinre());
        renderDataMap.put("networkType", NetWorkUtils.getNetworkType(Setting.getContext()));
        renderDataMap.put("os","mobile");

        // Applied last, so render's data overrides params, product roots and fixed entries that
        // share a key.
        renderDataMap.putAll(config);

        StringBuilder builder = new StringBuilder();
        int start_pos = 0;
        String outputIndex = idx.getCacheAsString();
        int length = outputIndex.length();

        // Replaces each ${key} with its value. For x${os}y this outputs xmobiley, and a key with
        // no value becomes the text null.
        while(start_pos < length){
            int beginIndex = outputIndex.indexOf("${",start_pos);
            if(beginIndex == -1){
                builder.append(outputIndex.substring(start_pos));
                break;
            }
            if(beginIndex > start_pos){
                builder.append(outputIndex.substring(start_pos,beginIndex));
            }
            beginIndex += 2;
            int endIndex = outputIndex.indexOf('}', beginIndex);
            // An empty key, as in ${}, or a ${ with no later } is not treated as a placeholder.
            if(endIndex != -1 && endIndex > beginIndex){
                String key = outputIndex.substring(beginIndex,endIndex);
                Object value = renderDataMap.get(key);
                if(value != null){
                    builder.append(value.toString());
                }else{
                    builder.append(NULL);
                }
                start_pos = endIndex + 1;
            }else{
                // 没有有效占位符时原样输出"${"
                builder.append("${");
                // Resumes just after ${, so the rest, including any }, is scanned and copied as
                // text.
                start_pos = beginIndex;
            }

        }

        // Replaces the content value of the first name="viewport" tag, so content="width=320"
        // takes the viewport value instead. 9 is the length of content=", and nothing changes if
        // the attribute or its closing quote is missing.
        if(renderDataMap.containsKey("viewport")){
            int index = builder.indexOf("name=\"viewport\"");
            if(index > -1){
                int idx_content = builder.indexOf("content=\"",index+"name=\"viewport\"".length());
                if(idx_content > -1){
                    int idx_begin = idx_content + 9;
                    int idx_end = builder.indexOf("\"",idx_begin);
                    if(idx_end > -1){
                        builder.replace(idx_begin,idx_end,renderDataMap.get("viewport").toString());
                    }
                }
            }
        }
        this.resultHTML = builder.toString();

        return true;
    }

    /**
     * Null until a render call sets it.
     */
    public String getResultFilePath() {
        return resultFilePath;
    }

    /**
     * Null until a render call sets it.
     */
    public String getResultHTML() {
        return resultHTML;
    }

}
