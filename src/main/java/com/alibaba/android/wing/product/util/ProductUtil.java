/*
 * Extracts packaged product files from the app assets into the local product directory and reads a
 * product file's header index into a map from entry name to byte range. It then builds a Product
 * from those entries: productInfo.json resources and config, the data source, route, activity and
 * URL-access rules, and an embedded APK. initProduct needs the product's index items to be
 * available through getPrdIdxItem. It runs initResource first, so the data source is initialized
 * only when resources were parsed. install downloads a package on a shared thread pool, hands it
 * to the product manager and reports progress through toasts posted to the main looper.
 */
package com.alibaba.android.wing.product.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.data.source.DataSource;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.hybrid.WingPluginNativeModel;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductFilenameModel;
import com.alibaba.android.wing.product.model.ProductIndexItem;
import com.alibaba.android.wing.product.model.RouteRule;
import com.alibaba.android.wing.product.model.ViewModel;
import com.alibaba.android.wing.product.model.ViewResource;
import com.alibaba.android.wing.product.model.WingURLAccessConfig;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.http.HttpDownload;
import com.alibaba.android.wing.util.io.FileUtils;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description: The Product Model Util.
 */
public class ProductUtil {

    private static final String TAG = "ProductUtil";

    /**
     * A cached pool shared by every install call: it creates threads on demand and reuses idle
     * ones, so concurrent installs run in parallel.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Extract asset product file to local.
     *
     * @param filename The file name.
     */
    public static boolean assetToLocal(String filename, boolean needFail) {
        // The copy goes to a ".tmp" sibling and is renamed only after it completes, so the target
        // name never points at a half-written file. Any stale target or temp file from an earlier
        // run is deleted first.
        File targetTempFile = new File(Setting.getLocalProductDirectory(), filename + ".tmp");
        File targetFile = new File(Setting.getLocalProductDirectory(), filename);
        if (targetFile.exists()) {
            targetFile.delete();
        }
        if (targetTempFile.exists()) {
            targetTempFile.delete();
        }
        long start = SystemClock.uptimeMillis();
        InputStream is = null;
        OutputStream os = null;
        int size = 0;
        try {
            is = Setting.getApplicationContext().getAssets().open("product/" + filename);
            os = new FileOutputStream(targetTempFile);
            size = IOUtils.copy(is, os);
            os.flush();
            os.close();
            // The result is the rename outcome. The finally block still runs afterwards and closes
            // both streams quietly, even though os is already closed.
            return targetTempFile.renameTo(targetFile);
        } catch (IOException e) {
            WingLOG.e(TAG, "Extract assert file [" + filename + "] fail!", e);
            if (needFail) {
                throw new RuntimeException("Extract assert file [" + filename + "] fail!", e);
            }
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
            long end = SystemClock.uptimeMillis();
            // This log runs on success and on failure. size stays 0 when the copy never returned.
            WingLOG.e(TAG, "Extract assert file [" + filename + "] with content size " + size + " use " + (end - start) + "ms");
        }
        return false;
    }


    /**
     * Read product index from local file.
     *
     * @param filenameModel The product local file in the local product directory.
     * @return The product index model Map if file format is correct, otherwise {@code null}.
     * @throws IllegalArgumentException If on passed argument is invalid.
     */
    public static Map<String, ProductIndexItem> readProductIndexFromLocalFile(ProductFilenameModel filenameModel) {
        if (filenameModel == null) {
            throw new IllegalArgumentException("Argument 'filenameModel' is NULL!");
        }
        String filename = filenameModel.filename;
        File productFile = new File(Setting.getLocalProductDirectory(), filename);

        if (!productFile.exists()) {
            throw new IllegalArgumentException("File [" + productFile.getAbsolutePath() + "] in argument 'filenameModel' not exists!");
        }

        InputStream is;
        try {
            is = new FileInputStream(productFile);
        } catch (IOException e) {
            WingLOG.e(TAG, "Read local file [" + filename + "] fail!", e);
            return null;
        }

        // Read the first 4 bytes, indicate the index part size.

        int size;
        String indexStr;
        try {
            // The first 4 bytes are read as a big-endian two's-complement int through BigInteger.
            // For example, bytes 00 00 01 00 give an index length of 256. Lengths above 8 MiB
            // (8388608 bytes) reject the file.
            byte[] buffer = new byte[4];
            is.read(buffer);
            BigInteger bigInt = new BigInteger(buffer);
            if (bigInt.intValue() > 8 * 1024 * 1024) {
                WingLOG.e(TAG, "File [" + productFile.getAbsolutePath() + "] is incorrect!");
                return null;
            }
            buffer = new byte[bigInt.intValue()];
            // size starts as the byte offset of the first entry's content, which is the 4-byte
            // header plus the index text. A 256-byte index puts the first entry at offset 260.
            size = 4 + buffer.length;
            is.read(buffer);
            indexStr = new String(buffer);
            if (TextUtils.isEmpty(indexStr)) {
                return null;
            }
        } catch (IOException e) {
            WingLOG.e(TAG, "Read local file [" + filename + "] fail!", e);
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }

        // Parse the index lines, each as "name:size".
        StringTokenizer idxST = new StringTokenizer(indexStr, "\n");
        Map<String, ProductIndexItem> pIdx = new HashMap<String, ProductIndexItem>();

        try {
            // The loop has no exit condition of its own. It ends when nextToken throws
            // NoSuchElementException after the last line, and that exception is caught and ignored
            // below.
            while (true) {
                String line = idxST.nextToken();
                // lastIndexOf is used so that an entry name may itself contain ':'; only the text
                // after the final colon is the size.
                int idx = line.lastIndexOf(':');
                String name = line.substring(0, idx);
                int nSize = Integer.parseInt(line.substring(idx + 1));
                // Each entry records the file, its current offset and its length, and the offset
                // then advances by that length. For "pages/home/a.js:100" then "b:50", the first
                // entry is at 260 with length 100 and the second at 360. A negative size marks a
                // deletion item and does not advance the offset.
                if (nSize >= 0) {
                    pIdx.put(name, new ProductIndexItem(filename, size, nSize));
                    size += nSize;

                    if (name.startsWith("pages")) {
                        // The slash is searched for from index 7, just past "pages/" and the first
                        // character of the subdirectory name. For "pages/home/a.js" it is found at
                        // 10, so "pages/home" is registered once as a directory item.
                        int tmpEnd = name.indexOf('/', 7);
                        if (tmpEnd > 0) {
                            String directory = name.substring(0, tmpEnd);
                            if (!pIdx.containsKey(directory)) {
                                pIdx.put(directory, ProductIndexItem.generateDirectoryProductIndexItem());
                            }
                        }
                        // Skips the modules check, since a pages entry cannot also start with
                        // "modules".
                        continue;
                    }
                    if (name.startsWith("modules")) {
                        // Same as the pages case, offset past "modules/" (8 characters).
                        // "modules/cart/x.js" yields the directory "modules/cart".
                        int tmpEnd = name.indexOf('/', 9);
                        if (tmpEnd > 0) {
                            String directory = name.substring(0, tmpEnd);
                            if (!pIdx.containsKey(directory)) {
                                pIdx.put(directory, ProductIndexItem.generateDirectoryProductIndexItem());
                            }
                        }
                    }
                } else {
                    pIdx.put(name, ProductIndexItem.generateDeleteProductIndexItem());
                }
            }
        } catch (NoSuchElementException ignored) {
        } catch (Throwable e) {
            // Any other parse failure rejects the whole index, such as a line without a colon
            // (substring with -1) or a non-numeric size.
            WingLOG.e(TAG, "The index part format of file [" + filename + "] is wrong!", e);
            return null;
        }

        // An index with no usable lines is reported as null, the same as a malformed file.
        return pIdx.isEmpty() ? null : pIdx;
    }


    /**
     * Init the product by product index item info. Include {@code productInfo.json} and other config files.
     * Like route table, activity rule, ect.
     *
     * @param product The product.
     */
    public static void initProduct(Product product) {
        // Resources are parsed first because the data source is initialized only when the
        // product's resource is non-null after that step.
        initResource(product);
        if (product.resource != null) {
            DataSource ds = BeanFactory.getBean("dataSource");
            ds.init(product);
        }
        initRouteRule(product);
        initActivityRule(product);
        initURLAccess(product);
        initAPK(product);
        // Set after all steps, even when some configuration entries were absent or were skipped
        // after a read error.
        product.isInit = true;
    }

    /**
     * Initial {@code package.json}.
     *
     * @param product The product.
     */
    public static void initPackageJson(Product product) {
        // Parse the package.json.
        ProductIndexItem item = product.getPrdIdxItem("package.json");
        CacheItem cacheItem = new CacheItem(item);

        try {
            // Any failure while reading or parsing package.json is rethrown as
            // IllegalArgumentException naming the product.
            formatJsonToProduct(product, cacheItem.getCacheAsString());
        } catch (Throwable e) {
            throw new IllegalArgumentException("package.json of product [" + product.name + "] init Fail!", e);
        }
    }

    /**
     * Format json package.json to product.
     *
     * @param product     The product.
     * @param jsonContent The json file content.
     */
    private static void formatJsonToProduct(Product product, String jsonContent) {
        // Keys missing from the JSON leave the matching fields null. A null parse result leaves
        // the product unchanged.
        JSONObject jsonProduct = JSON.parseObject(jsonContent);
        if (jsonProduct != null) {
            product.main = jsonProduct.getString("main");
            product.icon = jsonProduct.getString("icon");
            product.title = jsonProduct.getString("title");
            product.description = jsonProduct.getString("description");
            product.domain = jsonProduct.getString("domain");
            product.wing = jsonProduct.getJSONObject("wing");
        }
    }

    /**
     * init route rule.
     *
     * @param product The product.
     */
    private static void initRouteRule(Product product) {

        // Without a config/route entry, the product gets no route rules from this step.
        ProductIndexItem prdIdxItem = product.getPrdIdxItem("config/route");
        if (prdIdxItem == null) {
            return;
        }

        List<String> lines;
        CacheItem cacheItem = new CacheItem(prdIdxItem);

        InputStream in = null;

        try {
            in = cacheItem.getCacheAsInputStream();
            lines = IOUtils.readLines(in);
        } catch (IOException e) {
            return;
        } finally {
            IOUtils.closeQuietly(in);
        }

        // Each non-blank line is split on whitespace runs. Two fields "from to" add a product
        // rule. With three or more fields, the first is a type and the next two are the rule, and
        // any further fields are ignored. "global /a /b" goes to Router.addGlobalRule, while any
        // other type adds a product rule. Single-field lines are ignored.
        if (lines != null && !lines.isEmpty()) {
            for (String line : lines) {
                line = line.trim();
                if (line.equals("")) {
                    continue;
                }
                String[] temp = SPLIT_PATTERN.split(line);
                if (temp.length == 2) {
                    RouteRule rule = new RouteRule(temp[0], temp[1]);
                    product.addRouteRule(rule);
                } else if (temp.length > 2) {
                    String type = temp[0];
                    RouteRule rule = new RouteRule(temp[1], temp[2]);
                    if ("global".equals(type)) {
                        Router.addGlobalRule(rule);
                    } else {
                        product.addRouteRule(rule);
                    }
                }
            }
        }
    }


    private static void initActivityRule(Product product) {
        ProductIndexItem prdIdxItem = product.getPrdIdxItem("config/activity");
        if (prdIdxItem == null) {
            return;
        }

        List<String> lines;
        CacheItem cacheItem = new CacheItem(prdIdxItem);

        InputStream in = null;
        try {
            in = cacheItem.getCacheAsInputStream();
            lines = IOUtils.readLines(in);
        } catch (IOException e) {
            return;
        } finally {
            IOUtils.closeQuietly(in);
        }

        if (lines != null && !lines.isEmpty()) {
            for (String line : lines) {
                line = line.trim();
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                String[] temp = SPLIT_PATTERN.split(line);
                // Only lines starting with "group" and having at least three fields count. "group
                // /a:/b 2" calls addActivityGroup("/a", 2) and addActivityGroup("/b", 2). Other
                // lines are skipped.
                if (temp.length >= 3 && "group".equals(temp[0])) {
                    String urls = temp[1];
                    String[] paths = urls.split(":");
                    Integer value = Integer.valueOf(temp[2]);
                    for (String path : paths) {
                        product.addActivityGroup(path, value);
                    }
                }
            }
        }
    }

    /**
     * Splits on runs of whitespace, so "a   b\tc" yields three fields. This pattern is shared by
     * the route and activity parsers.
     */
    private static final Pattern SPLIT_PATTERN = Pattern.compile("(\\s+)");


    private static void initResource(Product product) {

        // A missing entry, empty content, or JSON that fails to parse or is empty leaves both
        // config and resources untouched. Parse exceptions are swallowed and only logged as
        // errors.
        ProductIndexItem prdIdxItem = product.getPrdIdxItem("productInfo.json");
        if (prdIdxItem == null) {
            return;
        }
        CacheItem cacheItem = new CacheItem(prdIdxItem);
        String content = cacheItem.getCacheAsString();
        if (TextUtils.isEmpty(content)) {
            WingLOG.e(TAG, cacheItem.toString() + " is Empty!");
            return;
        }

        JSONObject map = null;
        try {
            map = JSON.parseObject(content);
        } catch (Throwable ignored) {
        }

        if (map == null || map.isEmpty()) {
            WingLOG.e(TAG, cacheItem.toString() + " has error!");
            return;
        }

        // config is assigned before the resource check, so it is set even when productInfo.json
        // has no "resource" object.
        product.config = map.getJSONObject("config");
        JSONObject resource = map.getJSONObject("resource");
        if (resource == null) {
            return;
        }
        JSONObject pages = resource.getJSONObject("pages");
        // Pages and modules are stored under keys prefixed with their type, for example
        // "pages.home" and "modules.cart".
        parseViewResource(product, pages, "pages");
        JSONObject modules = resource.getJSONObject("modules");
        parseViewResource(product, modules, "modules");
    }

    public static void initURLAccess(Product product) {
        ProductIndexItem prdIdxItem = product.getPrdIdxItem("config/access.txt");
        if (prdIdxItem == null) {
            return;
        }

        List<String> lines;
        CacheItem cacheItem = new CacheItem(prdIdxItem);

        InputStream in = null;
        try {
            in = cacheItem.getCacheAsInputStream();
            lines = IOUtils.readLines(in);
        } catch (IOException e) {
            return;
        } finally {
            IOUtils.closeQuietly(in);
        }

        if (lines != null && !lines.isEmpty()) {
            List<WingURLAccessConfig> wingURLAccessConfigList = new ArrayList<WingURLAccessConfig>();

            for (String line : lines) {
                line = line.trim();
                // An index of 0 matches "NEED:", and an index of 2 matches "NONEED:", because
                // "NEED:" starts after "NO". Lines with the marker anywhere else are ignored.
                int needIdx = line.indexOf("NEED:");
                if (needIdx == 0 || needIdx == 2) {
                    WingURLAccessConfig wingURLAccessConfig = new WingURLAccessConfig();
                    if (line.startsWith("NEED:")) {
                        wingURLAccessConfig.needAuth = true;
                    } else if (line.startsWith("NONEED:")) {
                        wingURLAccessConfig.needAuth = false;
                    }

                    if (line.endsWith("*")) {
                        wingURLAccessConfig.pattern = line.substring(needIdx + 5, line.length() - 1);
                        wingURLAccessConfig.exact = false;
                    } else {
                        wingURLAccessConfig.pattern = line.substring(needIdx + 5);
                        wingURLAccessConfig.exact = true;
                    }
                    wingURLAccessConfigList.add(wingURLAccessConfig);
                }
            }

            // Existing configs are replaced only when at least one line parsed, so a file with no
            // valid lines keeps the previous value.
            if (!wingURLAccessConfigList.isEmpty()) {
                product.accessWingURLAccessConfigs = wingURLAccessConfigList;
            }

        }
    }


    /**
     * Each entry of ress becomes a ViewResource with its "ds" object and one ViewModel per view
     * name. Each ViewModel takes its css, js, fixtures, template and optional dependencies from
     * that view's JSON object.
     */
    private static void parseViewResource(Product product, JSONObject ress, String type) {
        if (ress == null) {
            return;
        }
        for (String name : ress.keySet()) {
            final String key = type + "." + name;
            JSONObject res = ress.getJSONObject(name);
            ViewResource vr = new ViewResource();
            vr.setDs(res.getJSONObject("ds"));
            final Map<String, ViewModel> views = new HashMap<String, ViewModel>();
            // The map is attached before it is filled, so the ViewResource holds the same instance
            // that the loop below populates.
            vr.setViews(views);
            JSONObject viewCaches = res.getJSONObject("views");
            if (viewCaches != null) {
                for (String viewName : viewCaches.keySet()) {
                    JSONObject viewMap = viewCaches.getJSONObject(viewName);
                    ViewModel view = new ViewModel();
                    view.setCss(viewMap.getString("css"));
                    view.setJs(viewMap.getString("js"));
                    view.setFixture(
                            viewMap.getString("fixtures")
                    );

                    JSONArray dependencies = viewMap.getJSONArray("dependencies");
                    if (dependencies != null) {
                        // The JSON dependencies array becomes a String[]. A view without
                        // "dependencies" keeps whatever default ViewModel has.
                        String[] deps = dependencies.toArray(new String[dependencies.size()]);
                        view.setDependencies(deps);
                    }
                    view.setVm(
                            viewMap.getJSONObject("template")
                    );
                    views.put(viewName, view);
                }
            }
            product.addResource(key, vr);
        }
    }

    private static void initAPK(Product product) {
        ProductIndexItem prdIdxItem = product.getPrdIdxItem("native/android.apk");

        // The local APK is named "<product name>-base.apk" in the product directory. A leftover
        // temp file from an interrupted write is removed first.
        String apkFilename = product.name + "-base.apk";

        File apkFile = new File(Setting.getLocalProductDirectory(), apkFilename);
        File apkTempFile = new File(Setting.getLocalProductDirectory(), apkFilename + ".tmp");
        if (apkTempFile.exists()) {
            FileUtils.deleteDirOrFile(apkTempFile);
        }
        if (prdIdxItem == null) {
            // product apk have delete
            // delete local file
            if (apkFile.exists()) {
                // When the package no longer carries an APK, the local copy is only scheduled for
                // deletion at VM exit, and the native model is cleared.
                apkFile.deleteOnExit();
                product.wingPluginNativeModel = null;
            }
        } else {
            boolean isUpdate = false;
            // The APK is rewritten only when the item's filename contains the product version
            // followed by a dot. With version "2", a filename containing "2." qualifies.
            if (prdIdxItem.filename.contains(product.version + ".")) {
                // product apk filename contains product version.
                isUpdate = true;
            }

            if (isUpdate) {
                // product apk need update on local
                // write the apk bytes from the product cache to local file
                CacheItem cacheItem = new CacheItem(prdIdxItem);

                FileOutputStream os = null;
                try {
                    // The bytes are written to the temp file and then moved into place. An
                    // IOException returns early and leaves the native model unchanged, while
                    // finally still closes the stream quietly.
                    os = new FileOutputStream(apkTempFile);
                    IOUtils.write(cacheItem.getCacheAsBytes(), os);
                    os.flush();
                    os.close();

                    // if apk file exist, delete.
                    if (apkFile.exists()) {
                        // The old APK is removed first so that the rename has a free target name.
                        FileUtils.deleteDirOrFile(apkFile);
                    }

                    // rename
                    apkTempFile.renameTo(apkFile);
                    // update WingPluginNativeModel
                    product.wingPluginNativeModel = new WingPluginNativeModel(apkFile, Setting.class.getClassLoader());

                } catch (IOException e) {
                    return;
                } finally {
                    IOUtils.closeQuietly(os);
                }
            }
        }
    }

    private static void showToast(final String msg, final int showTime) {
        // Posting to the main looper lets callers such as the install worker thread show a toast
        // without running on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Setting.getApplicationContext(), msg, showTime).show();
            }
        });
    }

    public static void install(final String codeResult) {
        String tmpFilename;
        try {
            // codeResult is parsed as a URI, and its last path segment is both the saved download
            // name and the basis for the product filename.
            tmpFilename = Uri.parse(codeResult).getLastPathSegment();
        } catch (Exception e) {
            showToast("更新安装" + codeResult + "产品失败", Toast.LENGTH_LONG);
            return;
        }
        // An address with no path segment names no package file.
        if (tmpFilename == null) {
            showToast("更新安装" + codeResult + "产品失败", Toast.LENGTH_LONG);
            return;
        }
        String filename;
        // A ".gz" suffix is stripped only for pattern matching. The download keeps the full name,
        // so "x.gz" is saved as "x.gz" but matched as "x".
        if (tmpFilename.endsWith(".gz")) {
            filename = tmpFilename.substring(0, tmpFilename.length() - 3);
        } else {
            filename = tmpFilename;
        }

        Matcher matcher = ProductFilenameModel.PRODUCT_FILENAME_PATTERN.matcher(filename);
        // Names that do not match the product filename pattern end the call silently, with no
        // toast. Group 1 of the match is the product name.
        if (matcher.find()) {
            final String productName = matcher.group(1);
            // Downloads go to a "downloads" folder next to the product directory, which is created
            // on first use.
            File downloadFolder = new File(Setting.getLocalProductDirectory().getParentFile(), "downloads");
            if (!downloadFolder.exists()) {
                downloadFolder.mkdirs();
            }

            final File targetFile = new File(downloadFolder, tmpFilename);

            showToast("正在更新安装" + productName + "产品", Toast.LENGTH_SHORT);

            // Download and install run off the caller's thread on the shared pool. A file left
            // over from an earlier attempt is deleted before downloading.
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (targetFile.exists()) {
                        FileUtils.deleteDirOrFile(targetFile);
                    }
                    HttpDownload.downloadNet(codeResult, targetFile.getAbsolutePath());
                    try {
                        // The downloaded file is installed through the product manager, and any
                        // Throwable is logged and shown as a failure toast.
                        BeanFactory.productManager.installProductFile(targetFile, true);
                        showToast("更新安装" + productName + "产品成功", Toast.LENGTH_SHORT);
                    } catch (Throwable e) {
                        WingLOG.e(TAG, "Upgrade product " + productName + " fail!", e);
                        showToast("更新安装" + productName + "产品失败", Toast.LENGTH_LONG);
                    } finally {
                        // The downloaded package is always deleted after the attempt, whether the
                        // install succeeded or failed.
                        if (targetFile.exists()) {
                            FileUtils.deleteDirOrFile(targetFile);
                        }
                    }
                }
            });
        }
    }


    /**
     * Compares dot-separated components as integers, so "1.10" is greater than "1.9" (10 against
     * 9). When one version is a prefix of the other, the longer one is greater: "1.2.0" against
     * "1.2" returns 1. A non-numeric component throws NumberFormatException from Integer.valueOf.
     */
    public static int compareVersionCode(String ver1, String ver2) {
        StringTokenizer stVer1 = new StringTokenizer(ver1, ".");
        StringTokenizer stVer2 = new StringTokenizer(ver2, ".");

        while (stVer1.hasMoreTokens() && stVer2.hasMoreTokens()) {
            int compareTo = Integer.valueOf(stVer1.nextToken()).compareTo(Integer.valueOf(stVer2.nextToken()));
            if (compareTo != 0) {
                return compareTo;
            }
        }

        if (stVer1.hasMoreTokens()) {
            return 1;
        } else if (stVer2.hasMoreTokens()) {
            return -1;
        } else {
            return 0;
        }
    }
}
