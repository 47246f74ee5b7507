/*
 * Wires the framework's shared services and a name-to-object bean registry at startup. init first
 * registers the built-in helper beans, then loads more beans from the bean.properties asset,
 * initializes the product manager and runs a pull through an optional "productPullService" bean.
 * It then registers the built-in JS bridge native APIs, writes the merged bridge script, and
 * registers the APIs mapped in jsbridge.properties after the built-ins. The public static services
 * are created when the class loads, and getBean and setBean share one registry map.
 */
package com.alibaba.android.wing;

import android.content.res.AssetManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.android.wing.cache.WingCache;
import com.alibaba.android.wing.cache.WingCacheImpl;
import com.alibaba.android.wing.data.DataServiceHandler;
import com.alibaba.android.wing.jsbridge.JSBridge;
import com.alibaba.android.wing.jsbridge.JSBridgeImpl;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.nativeapi.ActivityRewriteHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.AlbumHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.AppInfoHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.CameraHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.DeviceHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.FileLoaderHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.KeyboardHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.LoadingHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.LocationHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.LoginHelperHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.NativeMenuHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.NativeRenderHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.PopupWindowHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.TooltipHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.UIHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.ViewHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.huoyan.HuoyanHandler;
import com.alibaba.android.wing.jsbridge.nativeapi.shake.ShakeHandler;
import com.alibaba.android.wing.product.AccessService;
import com.alibaba.android.wing.product.ProductManager;
import com.alibaba.android.wing.product.ProductPullService;
import com.alibaba.android.wing.product.impl.ProductManagerImpl;
import com.alibaba.android.wing.product.impl.WingURLAccessService;
import com.alibaba.android.wing.product.util.ProductDownloadURLHelper;
import com.alibaba.android.wing.product.util.ProductHandler;
import com.alibaba.android.wing.storage.Storage;
import com.alibaba.android.wing.storage.StorageHandler;
import com.alibaba.android.wing.storage.impl.StorageImpl;
import com.alibaba.android.wing.util.BeanUtil;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.WingURLUtil;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.android.wing.util.text.StrSubstitutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BeanFactory {
    private static final String TAG = "BeanFactory";

    /**
     * Shared service instances built at class load and reached directly by other classes, for
     * example WingFactory and WingCacheImpl call productManager.
     */
    public final static ProductManager productManager = new ProductManagerImpl();
    public final static WingCache wingCache = new WingCacheImpl();
    public final static JSBridge jsBridge = new JSBridgeImpl();
    public final static Storage storage = new StorageImpl();
    public final static AccessService accessService = new WingURLAccessService();

    /**
     * Registry of named beans, filled by initInnerBean, by bean.properties and by setBean; a later
     * put under the same key replaces the earlier object.
     */
    private static final Map<String, Object> caches = new HashMap<String, Object>();

    public static void init() {
        WingLOG.e(TAG, "Begin to do BeanFactory.init");
        InputStream is = null;
        // Inner beans go in before bean.properties, so an entry there with the same name replaces
        // them through putAll.
        initInnerBean();
        try {
            is = Setting.getContext().getResources().getAssets().open("bean.properties");
            Map<String, Object> beans = BeanUtil.getBeans(is);
            caches.putAll(beans);
        } catch (IOException e) {
            WingLOG.e(TAG, "bean.properties load fail!", e);
        } finally {
            IOUtils.closeQuietly(is);
        }

        long startTime = System.currentTimeMillis();
        productManager.init();
        WingLOG.e(TAG, "run productManager.init use " + (System.currentTimeMillis() - startTime));

        // Pulling happens only when some source put an object under this exact name; an object of
        // another type makes the cast throw ClassCastException out of init.
        ProductPullService productPullService = (ProductPullService) caches.get("productPullService");
        if (productPullService != null) {
            productPullService.pullAll(false, false);
        }

        startTime = SystemClock.uptimeMillis();
        // Built-in handlers are registered before the loop below, so jsbridge.properties entries
        // are added after them.
        initJSBridge();
        mergeJSBridgeFile();//生成合并后的jsbridge文件
        try {
            Map<String, Object> beans = BeanUtil.getBeans(Setting.getContext().getResources().getAssets()
                    .open("jsbridge.properties"));
            //jsbridge.properties映射的native api在内置api之后注册
            for (Map.Entry<String, Object> entry : beans.entrySet()) {
                try {
                    // Each entry has its own try, so one bad entry, such as a value that is not a
                    // JSNativeInterface, is logged and the remaining entries still register.
                    jsBridge.addNativeAPI(entry.getKey(), (JSNativeInterface) entry.getValue());
                } catch (Exception e) {
                    WingLOG.e(TAG, "", e);
                }
            }
        } catch (IOException e) {
            // If the asset cannot be opened or parsed, no extra APIs are added and the built-in
            // ones stay registered.
            WingLOG.e(TAG, "jsbridge.properties load fail!", e);
        }
        WingLOG.e(TAG, "run merge.init use " + (SystemClock.uptimeMillis() - startTime));
    }

    /**
     * Builds one script: each .js asset under jsbridges is wrapped as a define() module named
     * wing/plugin/android/<name> and followed by a require of it. The joined text replaces the
     * jsbridge key in the wing.android.js template, and the result is written to the configured
     * bridge location.
     */
    private static void mergeJSBridgeFile() {
        // Nothing is generated when no bridge location is configured.
        if (!TextUtils.isEmpty(Setting.getJSBridgeLocation())) {
            File bridgeFile = new File(Setting.getJSBridgeLocation());
            // In release mode an existing file is reused as it is, so changed assets take effect
            // only after the file is gone.
            if (WingConstants.isDebug || !bridgeFile.exists()) {//debug模式下每次都重新生成

                StringBuilder sb = new StringBuilder();
                InputStream in = null;
                FileOutputStream out = null;
                AssetManager mgr = Setting.getContext().getAssets();
                try {
                    String[] list = mgr.list("jsbridges");
                    for (String file : list) {
                        if (file.endsWith(".js")) {
                            // Drops the ".js" suffix: "device.js" keeps its first 6 characters and
                            // becomes module wing/plugin/android/device.
                            String module = "wing/plugin/android/" + file.substring(0, file.length() - ".js".length());
                            sb.append("\n define('").append(module).append("', function(require, exports, module) {");
                            file = "jsbridges/" + file;
                            in = mgr.open(file);
                            String content = IOUtils.toString(in);
                            // Closed inside the loop because in is reassigned for the next asset.
                            in.close();
                            sb.append(content);
                            sb.append("});\n");
                            sb.append("require('").append(module).append("');\n");
                        }
                    }
                    in = Setting.class.getClassLoader().getResourceAsStream("assets/wing.android.js");
                    String content = IOUtils.toString(in);
                    in.close();
                    Map<String, String> valuesMap = new HashMap<String, String>();
                    valuesMap.put("jsbridge", sb.toString());
                    StrSubstitutor sub = new StrSubstitutor(valuesMap);
                    String resolvedString = sub.replace(content);
                    out = new FileOutputStream(bridgeFile);
                    IOUtils.write(resolvedString, out);
                    out.flush();
                } catch (Exception e) {
                    WingLOG.e("", "", e);
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }
        }
    }

    /**
     * Registers the built-in handler classes on the shared bridge; init calls this before adding
     * the jsbridge.properties entries.
     */
    public static void initJSBridge() {
        jsBridge.addNativeAPI(FileLoaderHandler.class);
        jsBridge.addNativeAPI(ShakeHandler.class);
        jsBridge.addNativeAPI(ProductHandler.class);
        jsBridge.addNativeAPI(ActivityRewriteHandler.class);
        jsBridge.addNativeAPI(PopupWindowHandler.class);
        jsBridge.addNativeAPI(HuoyanHandler.class);
        jsBridge.addNativeAPI(DataServiceHandler.class);
        jsBridge.addNativeAPI(LoadingHandler.class);
        jsBridge.addNativeAPI(TooltipHandler.class);
        jsBridge.addNativeAPI(UIHandler.class);
        jsBridge.addNativeAPI(StorageHandler.class);
        jsBridge.addNativeAPI(CameraHandler.class);
        jsBridge.addNativeAPI(AlbumHandler.class);
        jsBridge.addNativeAPI(LocationHandler.class);
        jsBridge.addNativeAPI(LoginHelperHandler.class);
        jsBridge.addNativeAPI(ViewHandler.class);
        jsBridge.addNativeAPI(DeviceHandler.class);
        jsBridge.addNativeAPI(AppInfoHandler.class);
        jsBridge.addNativeAPI(KeyboardHandler.class);
        jsBridge.addNativeAPI(NativeRenderHandler.class);
        jsBridge.addNativeAPI(NativeMenuHandler.class);
    }

    public static void initInnerBean() {
        BeanFactory.setBean("wingURLUtilAPI", new WingURLUtil());
        BeanFactory.setBean("productDownloadURLHelperAPI", new ProductDownloadURLHelper());
    }

    /**
     * The cast is unchecked and erased, so a wrong type surfaces as ClassCastException at the
     * caller's assignment, not in this catch; an unknown name returns null.
     */
    public static <T> T getBean(String beanName) {
        try {
            return (T) caches.get(beanName);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return null;
        }
    }

    /**
     * Replaces any bean already stored under the key.
     */
    public static void setBean(String key, Object bean) {
        caches.put(key, bean);
    }
}
