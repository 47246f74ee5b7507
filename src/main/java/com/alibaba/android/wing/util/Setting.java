/*
 * Holds process-wide state for the Wing container in static fields: the current compatible Context
 * and the application Context, the bundled client properties, the default JSON config with its
 * MD5, and a lazily read APK version, screen metrics and directories. init is the entry point: it
 * always stores the contexts, and only on the first call loads properties and config and
 * initialises BeanFactory, the data source, JavascriptRender, fastjson parser defaults and the UC
 * web core; later calls only re-initialise productManager. initUCCore first extracts the single
 * pack under assets/uc into the cache directory, then starts UCCore setup, whose callbacks set
 * hasUCInited. Most getters compute once and cache, and several need applicationContext to be set
 * by init or setApplicationContext first.
 */
package com.alibaba.android.wing.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.ValueCallback;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.classloader.WingClassLoader;
import com.alibaba.android.wing.core.WingContainer;
import com.alibaba.android.wing.data.source.DataSource;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.widget.gallery.ImageViewInitTask;
import com.alibaba.android.wing.product.JavascriptRender;
import com.alibaba.android.wing.uibridge.WingContextCompatibleInterface;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebViewClient;
import com.alibaba.android.wing.util.http.uc.WingNetworkAdapter;
import com.alibaba.android.wing.util.http.uc.WingNetworkDecider;
import com.alibaba.android.wing.util.io.FileUtils;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.uc.webview.export.extension.UCCore;
import com.uc.webview.export.utility.SetupTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Properties;

public class Setting {

    private static final String TAG = "Wing.Setting";

    /**
     * wing.client.properties在classpath中的位置
     */
    public static final String WING_CLIENT_PROPERTIES_LOCATION = "res/values/wing.client.properties";

    /**
     * wing.client.properties
     */
    public static final Properties WING_CLIENT_PROPERTIES = new Properties();

    /**
     * wing客户端版本号,从wing.client.properties中读取
     */
    public static String WING_CLIENT_VERSION;

    /**
     * 默认UA,从wing.client.properties中读取
     */
    public static String DEFAULT_UA;

    /**
     * 默认wing json配置在classpath中的位置
     */
    public static final String WING_JSON_CONFIG_DEFAULT_LOCATION = "res/values/wing-config-file.json";

    /**
     * 默认wing json配置
     */
    public static volatile JSONObject WING_JSON_CONFIG;

    /**
     * 默认wing json配置的MD5值(Base64)
     */
    public static volatile String WING_JSON_CONFIG_MD5;

    /**
     * Set to true by the "switch" or "exception" setup callbacks or by a synchronous setup
     * failure; once it is true initUCCore does nothing, so a failed setup is not retried in this
     * process.
     */
    public static volatile boolean hasUCInited = false;

    /**
     * Null means getDebugHostIP falls back to loopback.
     */
    private static String DEBUG_HOST_IP;
    private static File tempDirectory;
    private static File localProductDirectory;
    private static String jsBridgeLocation;
    private static String weinreFileURL = null;
    /**
     * -1 marks the version as not yet read; the zero values of density, screenWidth and
     * screenHeight likewise mean not yet read.
     */
    private static int apkVersion = -1;
    private static float density = 0;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * Default value that getTTID treats as not yet resolved.
     */
    private static String ttid = "wing@999999";

    /**
     * Derives the JS bridge path once per process, and only when a non-null context is given: <app
     * "wing" dir>/wing.jsbridge/<versionCode>.js. If that file is missing, the whole wing.jsbridge
     * directory is deleted and recreated, so after an upgrade from versionCode 119 to 120 an old
     * 119.js is removed. Only the path is recorded here; the script itself is not written, and
     * file errors are ignored. Calling getApkVersion here also caches the version.
     */
    private static void staticFileInit(Context context) {
        if (context != null && jsBridgeLocation == null) {
            File dir = context.getDir("wing", Context.MODE_PRIVATE);
            File wingJS = new File(dir, "wing.jsbridge/" + getApkVersion(context) + ".js");
            jsBridgeLocation = wingJS.getAbsolutePath();
            try {
                if (!wingJS.exists()) {
                    FileUtils.deleteDirOrFile(wingJS.getParentFile());
                    wingJS.getParentFile().mkdir();
                }
            } catch (Throwable e) {
                //ignore
            }
        }
    }

    /**
     * Returns the directory holding the extracted UC pack, or null on any failure. It expects
     * exactly one entry under assets/uc; any other count throws and ends in the catch.
     */
    private static File initUCFiles() {
        AssetManager am = WingContainer.applicationContext.getAssets();
        InputStream in = null;
        FileOutputStream out = null;
        File path = null;
        try {
            String[] fileList = am.list("uc");
            if (fileList == null || fileList.length != 1) {
                throw new RuntimeException("Error in assets/uc folder!");
            }
            // The pack is cached under <cache dir>/uc/<pack name>. If that directory already
            // exists, extraction is skipped; otherwise every sibling under uc is deleted first, so
            // a previous pack is dropped when the asset name changes.
            String packFileName = "uc/" + fileList[0];
            path = new File(WingContainer.getCacheDirectory(), packFileName);
            if (!path.exists()) {
                //删掉所有文件目录
                File[] subs = path.getParentFile().listFiles();
                if (subs != null) {
                    for (File sub : subs) {
                        FileUtils.deleteDirOrFile(sub);
                    }
                }
                path.mkdirs();

                fileList = am.list(packFileName);
                for (String file : fileList) {
                    // Only entries ending in "jar" or "jarfile" are copied; a "jarfile" name loses
                    // its last four characters, e.g. "core.jarfile" (12 chars) becomes "core.jar".
                    if (file.endsWith("jar") || file.endsWith("jarfile")) {
                        in = am.open(packFileName + "/" + file);
                        String targetFileName;
                        if (file.endsWith("jarfile")) {
                            targetFileName = file.substring(0, file.length() - 4);
                        } else {
                            targetFileName = file;
                        }
                        File targetFile = new File(path, targetFileName);
                        // Streams are closed after each file; the finally block closes whichever
                        // pair was open when a copy failed.
                        out = new FileOutputStream(targetFile);
                        IOUtils.copyLarge(in, out);
                        out.flush();
                        out.close();
                        in.close();
                    }
                }
            }
            return path;
        } catch (Throwable e) {
            WingLOG.e(TAG, "Prepare UC Files fail!", e);
            // A partly extracted pack is removed, so the next start extracts it again.
            FileUtils.deleteDirOrFile(path);
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
        // A null result makes initUCCore skip the dexFilePath option.
        return null;
    }

    /**
     * Synchronized so that concurrent callers run one after another.
     */
    public static synchronized void init(Context context) {
        // Runs before the argument check; it ignores a null context.
        staticFileInit(context);
        // A null context is rejected, and an Activity must implement
        // WingContextCompatibleInterface; a non-Activity context such as the Application passes.
        if (context == null || (context instanceof Activity && (!(context instanceof WingContextCompatibleInterface)))) {
            throw new IllegalArgumentException("Param context must implements WingContextCompatibleExtInterface!");
        }

        // Taken before the fields below are overwritten. It is true once any earlier init or
        // setApplicationContext stored a context, and it stays true after release, which clears
        // only context.
        boolean hasInited = Setting.context != null || Setting.applicationContext != null;

        //保持引用
        if (context instanceof WingContextCompatibleInterface) {
            // Only a compatible context replaces the held one, so passing a context that does not
            // implement the interface keeps the previously held one.
            Setting.context = context;
        }
        context = context.getApplicationContext();
        // Always ends up holding the application context of the latest call.
        if (Setting.applicationContext == null || Setting.applicationContext != context) {
            Setting.applicationContext = context;
        }
        try {
            // Later calls skip the whole else branch, so properties, config, BeanFactory and UC
            // are set up once per process.
            if (hasInited) {
                //已经初始化过，仅重新初始化productManager
                BeanFactory.productManager.init();
            } else {
                //读取wing配置
                if (WING_CLIENT_PROPERTIES.isEmpty()) {
                    InputStream inputStream = null;
                    try {
                        // Read through the class loader from the classpath, not from Android
                        // assets. A missing resource gives a null stream, Properties.load then
                        // throws, and the error is only logged, leaving the version null and
                        // DEFAULT_UA as " Wing/null".
                        inputStream = Setting.class.getClassLoader().getResourceAsStream(WING_CLIENT_PROPERTIES_LOCATION);
                        WING_CLIENT_PROPERTIES.load(inputStream);
                    } catch (Throwable e) {
                        WingLOG.e(TAG, "Read wing.client.properties fail!", e);
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
                    WING_CLIENT_VERSION = WING_CLIENT_PROPERTIES.getProperty("version");
                    // The leading space lets the fragment be appended to an existing user agent;
                    // e.g. version "1.2" gives " Wing/1.2".
                    DEFAULT_UA = " Wing/" + WING_CLIENT_VERSION;
                }

                //读取默认json配置
                InputStream schemaInputStream = null;
                try {
                    schemaInputStream = Setting.class.getClassLoader().getResourceAsStream(WING_JSON_CONFIG_DEFAULT_LOCATION);
                    // The MD5 is taken over exactly the bytes that are then parsed, and
                    // Base64.DEFAULT ends the encoded text with a newline. Any failure is logged
                    // and leaves both fields as they were, which is null on the first run.
                    byte[] data = IOUtils.toByteArray(schemaInputStream);
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    messageDigest.update(data);
                    byte[] digest = messageDigest.digest();
                    WING_JSON_CONFIG_MD5 = Base64.encodeToString(digest, Base64.DEFAULT);
                    WING_JSON_CONFIG = JSON.parseObject(new String(data));
                } catch (Throwable e) {
                    WingLOG.e(TAG, "Read wing-config-file.json fail!", e);
                } finally {
                    IOUtils.closeQuietly(schemaInputStream);
                }

                // Restarts the hybrid component id counter from 0.
                WingHybridComponentInterface.WING_HYBRID_COMPONENT_UNIQUE_ID.set(0);

                //初始化BeanFactory
                long start = SystemClock.uptimeMillis();
                // Must run before getBean("dataSource") below, and before productManager can be
                // re-initialised on later calls.
                BeanFactory.init();
                File weinre = new File(WingContainer.getCacheDirectory(), "weinre.js");
                if (!weinre.exists()) {
                    try {
                        weinre.createNewFile();
                    } catch (IOException e) {
                        //ignore
                    }
                }
                weinreFileURL = "file://" + weinre.getAbsolutePath();
                // Timings are elapsed uptime in milliseconds, logged at error level like the other
                // progress messages.
                WingLOG.e(TAG, "init wing bean factory-----"
                    + (SystemClock.uptimeMillis() - start));
                start = SystemClock.uptimeMillis();

                //初始化wing DS
                DataSource ds = BeanFactory.getBean("dataSource");
                // The data source bean is optional; without it this step is skipped.
                if (ds != null) {
                    ds.init();
                }
                WingLOG.e(TAG, "init wing ds-----"
                    + (SystemClock.uptimeMillis() - start));

                //初始化各项DEFAULT配置
                JavascriptRender.init();

                //设置默认格式化
                JSON.DEFAULT_PARSER_FEATURE =
                        Feature.AutoCloseSource.mask |
                                Feature.InternFieldNames.mask |
                                Feature.AllowUnQuotedFieldNames.mask |
                                Feature.AllowSingleQuotes.mask |
                                Feature.AllowArbitraryCommas.mask |
                                Feature.DisableCircularReferenceDetect.mask |
                                Feature.SortFeidFastMatch.mask |
                                Feature.IgnoreNotMatch.mask |
                                Feature.UseBigDecimal.mask;

                //初始化UC内核
                initUCCore();
                // UC completion is reported separately through the setup callbacks, so this
                // message does not mean UC is ready.
                WingLOG.e(TAG, "Wing " + WingContainer.WING_CORE_VERSION + " init finish!");
            }
        } catch (Throwable e) {
            // Any failure is logged and, if the held context is an Activity, that Activity is
            // finished. Because the contexts were stored before this try, a later init takes the
            // re-initialise branch and does not repeat the first-time setup.
            WingLOG.e(TAG, "Init fail!", e);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    private static void initUCCore() {
        if (!hasUCInited) {
            if (WingConstants.isDebug) {
                UCCore.setPrintLog(true);
            }
            // Extraction comes first so its directory can be passed as dexFilePath; native
            // libraries are taken from the lib directory under the app's dataDir.
            File ucFile = initUCFiles();
            try {
                final SetupTask setupTask = UCCore.setup("CONTEXT", WingContainer.applicationContext)
                        .setup("AC", "true")
                        .setup("loadPolicy", "SPECIFIED_ONLY")
                        .setup("soFilePath", WingContainer.applicationContext.getApplicationInfo().dataDir + "/lib");
                if (ucFile != null) {
                    setupTask.setup("dexFilePath", ucFile.getAbsolutePath());
                }
                setupTask.setup("SYSTEM_WEBVIEW", "false");
                // start() launches the configured setup; the callbacks only log, except "switch"
                // and "exception", which also set hasUCInited.
                setupTask.onEvent("setup", new ValueCallback<SetupTask>() {
                            @Override
                            public void onReceiveValue(SetupTask task) {
                                WingLOG.e("UCCore.init", "UCCore setup dex files finished.");
                            }
                        })
                        .onEvent("load", new ValueCallback<SetupTask>() {
                            @Override
                            public void onReceiveValue(SetupTask task) {
                                WingLOG.e("UCCore.init", "UCCore setup so files finished.");
                            }
                        })
                        .onEvent("init", new ValueCallback<SetupTask>() {
                            @Override
                            public void onReceiveValue(SetupTask task) {
                                WingLOG.e("UCCore.init", "UCCore inner init finished.");
                            }
                        })
                        .onEvent("switch", new ValueCallback<SetupTask>() {
                            @Override
                            public void onReceiveValue(SetupTask task) {
                                // Marks UC as ready, and only then registers WingNetworkAdapter
                                // and WingNetworkDecider through UCCore.setThirdNetwork.
                                hasUCInited = true;
                                WingLOG.e("UCCore.init", "UCCore init finished.");
                                UCCore.setThirdNetwork(new WingNetworkAdapter(), new WingNetworkDecider());
                            }
                        })
                        .onEvent("exception", new ValueCallback<SetupTask>() {
                            @Override
                            public void onReceiveValue(SetupTask setupTask) {
                                // A reported failure also sets the flag, so setup is not attempted
                                // again.
                                hasUCInited = true;
                                Throwable throwable = setupTask.getException();
                                if (throwable != null) {
                                    WingLOG.e("UCCore.init", "UCCore init fail with", throwable);
                                }
                            }
                        })
                        .start();
                WingLOG.e("UCCore.init", "UCCore inner start!");
            } catch (Throwable t) {
                // A failure while building or starting the task also blocks retries.
                // RuntimeExceptions are rethrown to init, which then finishes the Activity, while
                // checked exceptions and Errors are only logged.
                hasUCInited = true;
                WingLOG.e("UCCore.init", "UCCore init fail with", t);
                if (t instanceof RuntimeException) {
                    throw (RuntimeException)t;
                }
            }
        }
    }

    public static String getDebugHostIP() {
        return DEBUG_HOST_IP != null ? DEBUG_HOST_IP : "127.0.0.1";
    }

    public static void setDebugHostIP(String ip) {
        DEBUG_HOST_IP = ip;
    }

    public static String getWeinre() {
        // Null until the first full init has run.
        return weinreFileURL;
    }

    /**
     * context holds the latest WingContextCompatibleInterface context and is cleared by release;
     * applicationContext is kept unless it is replaced.
     */
    private static volatile Context context;
    private static volatile Context applicationContext;

    public static Context getContext() {
        // Falls back to the application context when no compatible context is held, e.g. after
        // release.
        return context == null ? applicationContext : context;
    }

    public static WingContextImpl getWingContext() {
        // Null unless the held context implements WingContextCompatibleInterface.
        return context instanceof WingContextCompatibleInterface
                ? (WingContextImpl) ((WingContextCompatibleInterface) context).getWingContext()
                : null;
    }

    public static int getApkVersion() {
        return getApkVersion(applicationContext);
    }

    /**
     * Reads versionCode once and caches it. With no cached value and a null context it returns -1;
     * a NameNotFoundException returns 0 without caching, so the next call tries again.
     */
    public static int getApkVersion(Context context) {
        if (apkVersion == -1 && context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                return apkVersion = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                //自身包名总能找到，不应发生
                return 0;
            }
        }
        return apkVersion;
    }

    public static String getAppCachePath() {
        // mkdir creates only the last level, so the SD cache root from WingSetting must already
        // exist.
        File root = WingSetting.getSDCacheDirectory();
        File temp =  new File(root,"appcache");
        if(!temp.exists()){
            temp.mkdir();
        }
        return temp.getAbsolutePath();
    }

    /**
     * The result is cached after the first call, so the cleanup runs once per process. Entries
     * last modified more than 60*60*1000 = 3,600,000 ms ago are deleted; e.g. a file from 90
     * minutes ago goes and one from 30 minutes ago stays.
     */
    public static File getTempDirectory() {
        if (tempDirectory != null) {
            return tempDirectory;
        }
        File root = WingSetting.getSDCacheDirectory();
        tempDirectory = new File(root, "temp");

        if (tempDirectory.exists()) {
            long now = System.currentTimeMillis();
            File[] tempFiles = tempDirectory.listFiles();
            if (tempFiles != null && tempFiles.length > 0) {
                for (File file : tempFiles) {
                    if (now - file.lastModified() > 60 * 60 * 1000) {
                        FileUtils.deleteDirOrFile(file);
                    }
                }
            }
        } else {
            tempDirectory.mkdirs();
        }

        return tempDirectory;
    }

    /**
     * Created under the container cache directory on first use and then cached.
     */
    public static File getLocalProductDirectory() {
        if (localProductDirectory != null) {
            return localProductDirectory;
        }
        localProductDirectory = new File(WingContainer.getCacheDirectory(), "product");
        if (!localProductDirectory.exists()) {
            localProductDirectory.mkdirs();
        }
        return localProductDirectory;
    }

    public static String getJSBridgeLocation() {
        // Returns null only when neither a context nor a path is held; a stored path is returned
        // even after release.
        if (getContext() == null && TextUtils.isEmpty(jsBridgeLocation)) {
            return null;
        }
        return jsBridgeLocation;
    }

    public static boolean isSystemInit() {
        // The marker file is named after the versionCode, so an upgrade from 120 to 121 reports
        // false until setSystemInit writes 121.txt.
        File file = getInitFile();
        return file.exists();
    }

    private static File getInitFile() {
        return new File(WingContainer.getCacheDirectory(), getApkVersion() + ".txt");
    }

    /**
     * Writes the version as the file content, and only when the marker is absent; an existing
     * marker is left untouched.
     */
    public static void setSystemInit() {
        File file = getInitFile();
        if (!file.exists()) {
            String content = String.valueOf(getApkVersion());
            FileUtils.writeToFile(file, content.getBytes());
        }
    }

    public static Activity getActivity() {
        Context context = getContext();
        // Null whenever the held context is not an Activity, including after release, when
        // getContext returns the application context.
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Clears only context; applicationContext stays, so getContext falls back to it and a later
     * init takes the re-initialise branch. The image, storage-protocol and remote-resource disk
     * caches are closed quietly.
     */
    public static void release() {
        context = null;
        CacheItem.clean();
        //执行关闭首图缓存
        IOUtils.closeQuietly(ImageViewInitTask.IMAGE_DISK_LRU_CACHE);
        //执行关闭存储协议及远程资源拦截的缓存
        IOUtils.closeQuietly(WingWebViewClient.STORAGE_PROTOCOL_DISK_LRU_CACHE);
        IOUtils.closeQuietly(WingWebViewClient.REMOTE_RESOURCE_DISK_LRU_CACHE);
    }

    public static float getScreenDensity() {
        // Cached after the first read, which needs applicationContext to be set. The width and
        // height below work the same way, so later display changes are not picked up.
        if (density == 0) {
            density = applicationContext.getResources().getDisplayMetrics().density;
        }
        return density;
    }

    public static int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = applicationContext.getResources().getDisplayMetrics().widthPixels;
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight == 0) {
            screenHeight = applicationContext.getResources().getDisplayMetrics().heightPixels;
        }
        return screenHeight;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Also derives the JS bridge path. Storing a context here makes a later init treat the process
     * as already initialised and skip the first-time setup.
     */
    public static void setApplicationContext(Context applicationContext) {
        Setting.applicationContext = applicationContext;
        staticFileInit(applicationContext);
    }

    /**
     * While ttid still holds its default, this calls the static no-argument getTTID of the
     * application class named below through WingClassLoader's class loader. Any failure appends
     * '0', giving "wing@9999990", which no longer matches the default, so the lookup is not
     * retried.
     */
    public static String getTTID() {
        if ("wing@999999".equals(ttid)) {
            final String getTTIDMethodName = "getTTID";
            final String mainApplicationClassName = "com.alibaba.wireless.v5.AliApplication";
            ClassLoader classLoader = WingClassLoader.class.getClassLoader();

            Class<?> clazz;
            try {
                clazz = classLoader.loadClass(mainApplicationClassName);
                if (clazz != null) {
                    Method method = clazz.getMethod(getTTIDMethodName);
                    if (method != null) {
                        ttid = (String)method.invoke(null);
                    }
                }
            } catch (Throwable t) {
                ttid += '0';
            }
        }
        return ttid;
    }
}
