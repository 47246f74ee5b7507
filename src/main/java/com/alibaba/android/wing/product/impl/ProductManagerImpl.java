/*
 * Keeps the installed products in two concurrent caches, one mapping name to product and one
 * mapping domain to name. init loads both from the product database, and single products are
 * loaded or initialised lazily on lookup. Installing copies a package file into the local product
 * directory, gunzipping a .gz file, then reads its index, builds and initialises the Product, and
 * writes it to the database before updating the caches. A single install writes straight to the
 * live caches, while a batch goes through temporary maps inside one SQLite transaction. After a
 * public install returns normally, wingCache and CacheItem are cleaned, the web view clear flag is
 * raised and JavascriptRender is reset. Lookups that miss the cache need init to have created the
 * database helper first.
 */
package com.alibaba.android.wing.product.impl;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.core.WingContainer;
import com.alibaba.android.wing.product.JavascriptRender;
import com.alibaba.android.wing.product.ProductInstallException;
import com.alibaba.android.wing.product.ProductManager;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductFilenameModel;
import com.alibaba.android.wing.product.model.ProductIndexItem;
import com.alibaba.android.wing.product.util.ProductDBHelper;
import com.alibaba.android.wing.product.util.ProductUtil;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.UriUtils;
import com.alibaba.android.wing.util.io.FileUtils;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class ProductManagerImpl implements ProductManager {
    private static final String TAG = "ProductManagerImpl";

    /**
     * Lookups read both maps without locks while installs and lazy loads write them; a product
     * with no domain gets only a name entry.
     */
    private final Map<String, Product> productNameCache = new ConcurrentHashMap<String, Product>();
    private final Map<String, String> productDomainToNameCache = new ConcurrentHashMap<String, String>();

    private volatile ProductDBHelper productDBHelper = null;
    /**
     * Set as soon as the database is opened, before the products are loaded, and never cleared, so
     * hasInited() can report true while init is still filling the caches.
     */
    private volatile boolean hasInited = false;

    @Override
    public synchronized void init() {
        // Synchronized and guarded by hasInited, so only the first call does the work and any
        // later call returns without reloading.
        if (!hasInited) {
            WingLOG.e(TAG, "Begin to do ProductManagerImpl.init");

            long tmpTime = SystemClock.uptimeMillis();
            if (productDBHelper == null) {
                productDBHelper = new ProductDBHelper();
            }

            productDBHelper.getWritableDatabase();
            this.hasInited = true;

            WingLOG.e(TAG, "Init product database use "
                    + (SystemClock.uptimeMillis() - tmpTime) + "ms");

            tmpTime = SystemClock.uptimeMillis();
            Map<String, String[]> productNamePropsDBMap = this.productDBHelper
                    .getProductNamePropsDBMap();
            // Each stored name is built from the database and cached even when it is not yet
            // initialised, because getProductByName initialises it on first use; names that fail
            // to load are only logged and left out.
            for (String name : productNamePropsDBMap.keySet()) {
                Product tmpProduct = productDBHelper.generateProductWithName(name);
                if (tmpProduct != null) {
                    productNameCache.put(name, tmpProduct);
                    if (tmpProduct.domain != null) {
                        productDomainToNameCache.put(tmpProduct.domain, name);
                    } else {
                        WingLOG.e(TAG, "Product [" + name + "] don't has domain!");
                    }
                } else {
                    WingLOG.e(TAG, "Product [" + name + "] can't be load from DB!");
                }
            }

            WingLOG.e(TAG, "Init all product use "
                    + (SystemClock.uptimeMillis() - tmpTime) + "ms");
        }
    }

    @Override
    public Product getProductByUrlString(String urlStr) {
        Product product = null;

        int[] partIndexs = UriUtils.urlStringToSimpleUriPartIndexes(urlStr);
        if (partIndexs[0] != -1) {
            String productName = urlStr.substring(partIndexs[0], partIndexs[1]);
            if (!TextUtils.isEmpty(productName)) {
                String schema = urlStr.substring(0, partIndexs[0]);
                if (!schema.equals("wz://")) {
                    if ((!schema.equals("http://") && !schema.equals("https://"))
                            || productName.contains("shopfront.market.example")) {
                        return product;
                    }
                    // 通过域名查找产品名，找不到时取域名的第一段
                    String domain = productName;
                    productName = productDomainToNameCache.get(domain);
                    if (productName == null && domain.indexOf('.') > 0) {
                        productName = domain.substring(0, domain.indexOf('.'));
                    }
                }
                if (productName != null) {
                    product = getProductByName(productName);
                }
            }
        }

        return product;
    }

    @Override
    public Product getProductByName(String productName) {
        Product product = null;

        if (!TextUtils.isEmpty(productName)) {
            product = productNameCache.get(productName);

            // 有可能已有的product是未init的，所以要判断一下。
            if (product == null || !product.isInit) {
                // Loading from the database and initialising happen under a lock on the TAG
                // constant. The product read before the lock is used as it is, so a cached but
                // uninitialised product is initialised here and stored again under its name and
                // its domain.
                synchronized (TAG) {
                    if (product == null) {
                        // 需要再从数据库里尝试一次
                        product = productDBHelper.generateProductWithName(productName);
                    }
                    if (product != null && !product.isInit) {
                        ProductUtil.initProduct(product);
                        productNameCache.put(productName, product);
                        if (product.domain != null) {
                            productDomainToNameCache.put(product.domain, productName);
                        }
                    }
                }
            }
        }

        return product;
    }

    /**
     * Defaults isForce to false, so a file whose end version matches the installed version is
     * skipped.
     */
    public void installProductFile(File productFile) throws ProductInstallException {
        installProductFile(productFile, false);
    }

    public Set<String> runInstallTemplate(Map<String, File> installFileMap) {
        return runInstallTemplate(installFileMap, false);
    }

    @Override
    public synchronized void installProductFile(File installFile, boolean isForce)
            throws ProductInstallException {
        // The caches are cleared after every call that returns normally, including one skipped for
        // an unchanged version. Only ProductInstallException is logged here; other runtime
        // exceptions pass through unlogged.
        try {
            installProductFile(installFile, productNameCache, productDomainToNameCache, isForce);
            WingLOG.e(TAG, "File " + installFile.getName() + " install success!");

            // 清除缓存
            BeanFactory.wingCache.clean();
            CacheItem.clean();
            WingWebView.NEED_CLEAR_CACHE.compareAndSet(false, true);
            // 重置预注入的Javascript资源
            JavascriptRender.reset();
        } catch (ProductInstallException exception) {
            WingLOG.e(TAG, "File " + installFile.getName() + " install fail!", exception);
            throw exception;
        }
    }

    /**
     * Runs the whole install against the given maps: the live caches for a single install, or
     * temporary ones for a batch. A failure before the database write leaves the maps untouched.
     */
    private void installProductFile(File installFile, Map<String, Product> productNameCache, Map<String, String> productDomainToNameCache, boolean isForce) throws ProductInstallException {
        // The checks run in order (null, existence, regular file, readability), and the first one
        // that fails gives the exception.
        if (installFile == null) {
            throw new ProductInstallException("Argument installFile can't be null");
        } else if (!installFile.exists()) {
            throw new ProductInstallException("File " + installFile.getAbsolutePath() + " not exists!");
        } else if (!installFile.isFile()) {
            throw new ProductInstallException("Path " + installFile.getAbsolutePath() + " isn't a file!");
        } else if (!installFile.canRead()) {
            throw new ProductInstallException("File " + installFile.getAbsolutePath() + " can't read!");
        }

        String filename = installFile.getName();
        boolean isGzip = false;

        // Only the .gz suffix is stripped, so x.gz is parsed as x and decompressed while it is
        // copied.
        if (filename.endsWith(".gz")) {
            filename = filename.substring(0, filename.length() - 3);
            isGzip = true;
        }

        ProductFilenameModel filenameModel = ProductFilenameModel.generateByFilename(filename);
        if (filenameModel == null) {
            throw new ProductInstallException("Format of filename " + installFile.getName() + " is incorrect!");
        }

        // 有可能之前已有安装过该产品，只是需要做升级操作
        boolean isUpgrade = false;

        String productName = filenameModel.name;
        String productType = filenameModel.type;
        String beginVersion = filenameModel.beginVersion;
        String endVersion = filenameModel.endVersion;
        // Read through BeanFactory.productManager rather than from the maps passed in; the lookup
        // may itself load and initialise the product from the database.
        Product curProduct = BeanFactory.productManager.getProductByName(productName);

        // 判断是否需要做升级
        if (!TextUtils.isEmpty(beginVersion)) {
            if (ProductUtil.compareVersionCode(beginVersion, endVersion) >= 0) {
                throw new ProductInstallException("Begin version of filename "
                        + installFile.getName() + " is bigger than end version!");
            } else if (curProduct == null || !curProduct.version.equals(beginVersion)) {
                throw new ProductInstallException("Can't do upgrade with file " + filename + ", product "
                        + productName + " with version " + beginVersion + " isn't exists!");
            }

            isUpgrade = true;
        }

        // 只有强制安装或版本跟之前安装的不一样才安装
        if (!isForce && curProduct != null && endVersion.equals(curProduct.version)) {
            return;
        }

        File productDirectory = Setting.getLocalProductDirectory();
        File targetInstallFile = new File(productDirectory, filename);
        File tmpInstallFile = new File(productDirectory, filename + ".tmp");

        // 如果文件已经在安装目录下了就不用考虑要不要移到相应位置和清理问题了
        if (!targetInstallFile.getAbsolutePath().equals(installFile.getAbsolutePath())) {
            boolean hasMoveToCorrectPath = false;

            // 将文件拷贝到目标目录上
            int time = 0;
            // Up to three attempts, with time counting 0, 1 and 2. An IOException on the third
            // attempt is rethrown as ProductInstallException, while earlier ones are logged and
            // retried. A rename that returns false is retried too.
            do {
                if (targetInstallFile.exists()) {
                    targetInstallFile.delete();
                    CacheItem.clean();
                }

                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    if (isGzip) {
                        inputStream = new GZIPInputStream(new BufferedInputStream(new FileInputStream(installFile)));
                    } else {
                        inputStream = new FileInputStream(installFile);
                    }
                    outputStream = new FileOutputStream(tmpInstallFile);
                    IOUtils.copy(inputStream, outputStream);
                    outputStream.flush();

                    // The copy is finished and the stream closed before the rename; setting it to
                    // null makes closeQuietly in the finally block do nothing.
                    outputStream.close();
                    outputStream = null;

                    hasMoveToCorrectPath = tmpInstallFile.renameTo(targetInstallFile);
                } catch (IOException e) {
                    WingLOG.e(TAG, "Can't move file " + installFile.getAbsolutePath()
                            + " to " + targetInstallFile.getAbsolutePath() + "!", e);
                    if (time >= 2) {
                        throw new ProductInstallException("Can't move file " + installFile.getAbsolutePath()
                                + " to " + targetInstallFile.getAbsolutePath() + "!", e);
                    }
                } finally {
                    IOUtils.closeQuietly(outputStream);
                    // After a successful rename the .tmp file no longer exists; after a failure
                    // this removes the partial copy.
                    if (tmpInstallFile.exists()) {
                        tmpInstallFile.delete();
                    }
                    IOUtils.closeQuietly(inputStream);
                }

                time++;
            } while (time < 3 && !hasMoveToCorrectPath);

            // Reached when the third attempt ends with neither a successful rename nor an
            // IOException.
            if (time >= 3 && !hasMoveToCorrectPath) {
                throw new ProductInstallException("Can't move file " + installFile.getAbsolutePath()
                        + " to " + targetInstallFile.getAbsolutePath() + "!");
            }
        }

        // The index is read back through the filename model rather than from the copied File. A
        // null result stops the install before the database or the maps are touched.
        Map<String, ProductIndexItem> tmpProductIndexItemMap = ProductUtil.readProductIndexFromLocalFile(filenameModel);
        if (tmpProductIndexItemMap == null) {
            throw new ProductInstallException("The index part of file " + targetInstallFile.getAbsolutePath() + " is incorrect!");
        }

        Product product = null;
        // An upgrade merges the patch index into the current product's index, while a full install
        // uses the new index alone.
        if (isUpgrade) {
            product = new Product(productName, productType, endVersion
                    , curProduct.generateProductIndexItemMapMergeResult(tmpProductIndexItemMap));
        } else {
            product = new Product(productName, productType, endVersion, tmpProductIndexItemMap);
        }

        // Only SQLException is wrapped here; any other exception from these steps propagates as it
        // is.
        try {
            ProductUtil.initPackageJson(product);
            ProductUtil.initProduct(product);
            this.productDBHelper.addProductToDB(product);
        } catch (SQLException e) {
            throw new ProductInstallException("Generate product  " + productName + " with version " + endVersion + " fail!", e);
        }

        // The maps change only after the database write has succeeded, so a failed write leaves
        // them as they were.
        productNameCache.put(productName, product);
        if (product.domain != null) {
            productDomainToNameCache.put(product.domain, productName);
        }

        // 清理本地旧文件
        // Only when installing straight into the live caches: a batch may still roll back to the
        // old version, so it keeps the old files.
        if (!isUpgrade && productNameCache == this.productNameCache
                && productDirectory.exists() && productDirectory.isDirectory()) {
            try {
                // Deletes every other file in the product directory whose name starts with the
                // product name followed by -base-, keeping the one just installed, and then the
                // product's remote_cache directory. Any exception here, including a null result
                // from listFiles, is only logged.
                File[] files = productDirectory.listFiles();
                for (File file : files) {
                    if (file.isFile() && file.canWrite()
                            && file.getName().startsWith(productName + "-base-")) {
                        if (!TextUtils.equals(file.getName(), targetInstallFile.getName())) {
                            FileUtils.deleteDirOrFile(file);
                        }
                    }
                }
                FileUtils.deleteDirOrFile(new File(WingContainer.getCacheDirectory(), "remote_cache/" + productName));
                WingLOG.e(TAG, "Clean old file of product [" + productName + "] success!");
            } catch (Exception e) {
                WingLOG.e(TAG, "Clean old file of product [" + productName + "] fail!", e);
            }
        }
    }

    /**
     * Installs all files in one transaction, into temporary maps. The first failure stops the
     * loop, skips setTransactionSuccessful so endTransaction rolls the transaction back, and
     * leaves the live caches unchanged. Files already copied into the product directory stay
     * there, and so do the old files of the products a batch replaces.
     */
    public synchronized Set<String> runInstallTemplate(Map<String, File> installFileMap, boolean isForce) {
        Map<String, Product> tmpProductNameCache = new HashMap<String, Product>();
        Map<String, String> tmpProductDomainToNameCache = new HashMap<String, String>();

        // Starts with every template name and drops each one as its file installs; a failure adds
        // all names back, so the result is either null or every name.
        Set<String> failTemplateName = new HashSet<String>(installFileMap.keySet());
        SQLiteDatabase writeableDatabase = null;
        // Builds the batch's file names for logging: for files a.gz and b.gz it grows to "[a.gz,
        // b.gz, ", then loses the trailing space and has its last comma turned into ']', giving
        // "[a.gz, b.gz]"; an empty batch gives "[]".
        StringBuilder fileNameBuilder = new StringBuilder("[");
        for (File file : installFileMap.values()) {
            fileNameBuilder.append(file.getName()).append(", ");
        }
        if (fileNameBuilder.length() > 1) {
            fileNameBuilder.deleteCharAt(fileNameBuilder.length() - 1);
            fileNameBuilder.setCharAt(fileNameBuilder.length() - 1, ']');
        } else {
            fileNameBuilder.append(']');
        }

        try {
            writeableDatabase = productDBHelper.getWritableDatabase();
            writeableDatabase.beginTransactionNonExclusive();
            // Files install in the map's iteration order, and each one reads the current product
            // through BeanFactory.productManager, not through the temporary maps.
            for (Map.Entry<String, File> entry : installFileMap.entrySet()) {
                String templateName = entry.getKey();
                installProductFile(entry.getValue(), tmpProductNameCache, tmpProductDomainToNameCache, isForce);
                failTemplateName.remove(templateName);
            }
            writeableDatabase.setTransactionSuccessful();

            WingLOG.e(TAG, "Files " + fileNameBuilder.toString() + " install success!");
            // The live caches are merged only after setTransactionSuccessful, so readers never see
            // part of a failed batch.
            productNameCache.putAll(tmpProductNameCache);
            productDomainToNameCache.putAll(tmpProductDomainToNameCache);

            // 清除缓存
            BeanFactory.wingCache.clean();
            CacheItem.clean();
            WingWebView.NEED_CLEAR_CACHE.compareAndSet(false, true);
            // 重置预注入的Javascript资源
            JavascriptRender.reset();
        } catch (Throwable throwable) {
            // Catching Throwable keeps errors of every kind from marking the transaction
            // successful, and the method reports failure through its result instead of throwing.
            WingLOG.e(TAG, "Files " + fileNameBuilder.toString() + " install fail!", throwable);
            // Rolled back: the templates installed before the failure are not installed either.
            failTemplateName.addAll(installFileMap.keySet());
        } finally {
            if (writeableDatabase != null) {
                try {
                    // Commits if setTransactionSuccessful was reached and otherwise rolls back; an
                    // exception here is only logged, after the live caches may already have been
                    // updated.
                    writeableDatabase.endTransaction();
                } catch (Exception exception) {
                    WingLOG.e(TAG, "SQLite transaction finish with exception!", exception);
                }
            }
        }

        // Null means every template installed, which is also the result for an empty map;
        // otherwise the set names the templates that did not install.
        return failTemplateName.isEmpty() ? null : failTemplateName;
    }

    @Override
    public Set<String> getAllProductName() {
        // Returns the live key view of the name cache, so it changes as products are loaded or
        // installed.
        return productNameCache.keySet();
    }

    public boolean hasInited() {
        return hasInited;
    }
}
