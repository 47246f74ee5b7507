/*
 * Keeps a SQLite table of product packages (name, type, version and a serialized index) and a
 * cached map from name to {type, version}. On first creation, the bundled files under the assets
 * folder "product" are checked for free space, copied to the local product directory and recorded
 * with an empty index. On a version upgrade, the table is rebuilt from the assets, and stale local
 * files and the remote cache are removed. onOpen loads the map until it is non-empty.
 * generateProductWithName uses that map to build a Product, reading its index from the stored blob
 * or, failing that, from the local file and then saving it back with addProductToDB.
 */
package com.alibaba.android.wing.product.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.android.wing.core.WingContainer;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductFilenameModel;
import com.alibaba.android.wing.product.model.ProductIndexItem;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.io.ByteArrayOutputStream;
import com.alibaba.android.wing.util.io.FileUtils;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 产品包数据库管理类
 *
 */
public class ProductDBHelper extends SQLiteOpenHelper {
    /**
     * Database file name passed to SQLiteOpenHelper.
     */
    private static final String     WING_PRODUCT = "wing_product_v1";
    private static final String     TAG = "ProductDBHelper";
    /**
     * Set once onOpen has loaded a non-empty map; while it is false, each onOpen call reads the
     * table again.
     */
    private volatile boolean        isReady = false;
    /**
     * Product name to {type, version}. It is null until onOpen first runs, then holds the
     * ConcurrentHashMap built by getProductNameVersionDBMap, which addProductToDB keeps current.
     */
    private volatile Map<String, String[]> productNamePropsDBMap;

    // 剩余空间低于50M时提示用户清理
    private static final int MINIMUM_SIZE = 50 * 1024 * 1024;

    /**
     * 初始化操作
     */
    public ProductDBHelper() {
        // The schema version is the APK version, so installing a higher APK version makes
        // SQLiteOpenHelper call onUpgrade on the next open; a lower one reaches the default
        // onDowngrade, which throws, since it is not overridden here.
        super(Setting.getApplicationContext(), WING_PRODUCT, null,
                Setting.getApkVersion(), new DatabaseErrorHandler() {
                    // Corruption reports are ignored, so the default handler's deletion of the
                    // database file does not happen.
                    public void onCorruption(SQLiteDatabase dbObj) {
                        return;
                    }
                });
    }

    /**
     * 从数据库中直接生成产品包对象
     *
     * @param productName 产品名称
     * @return 产品包对象
     */
    public Product generateProductWithName(String productName) {
        Product product = null;
        // Returns null when the map is not loaded yet or has no entry for the name. The map is
        // checked before getWritableDatabase is called below, so this check does not itself open
        // the database to fill the map.
        if (productNamePropsDBMap != null && productNamePropsDBMap.containsKey(productName)) {
            String[] productNameProps = productNamePropsDBMap.get(productName);
            String productType = productNameProps[0];
            String productVersion = productNameProps[1];
            product = new Product(productName, productType, productVersion);

            SQLiteStatement getProductIndexBlobSQL = null;
            try {
                SQLiteDatabase db = getWritableDatabase();
                // Looks up the row by name and by the version held in the map, so rows for other
                // versions of the same name are not read.
                getProductIndexBlobSQL = db.compileStatement("SELECT prd_index FROM product WHERE name=? AND version=?");
                getProductIndexBlobSQL.bindString(1, productName);
                getProductIndexBlobSQL.bindString(2, productVersion);

                // 优先读取DB中保存的产品包索引
                ParcelFileDescriptor blobPFD = getProductIndexBlobSQL.simpleQueryForBlobFileDescriptor();
                // simpleQueryForBlobFileDescriptor gives null when prd_index is NULL, as in every
                // row written by onCreate and onUpgrade, so the first call for such a product goes
                // on to the local file below.
                if (blobPFD != null) {
                    ObjectInputStream ois = null;
                    ParcelFileDescriptor.AutoCloseInputStream acis = null;
                    try {
                        acis = new ParcelFileDescriptor.AutoCloseInputStream(blobPFD);
                        ois = new ObjectInputStream(new BufferedInputStream(acis));
                        // Reads back the stream that addProductToDB wrote with
                        // writeProductIndexToExternal, so the two must keep the same format.
                        product.readProductIndexFromExternal(ois);
                        ProductUtil.initPackageJson(product);
                    } catch (Throwable tr) {
                        // A blob that cannot be read is not retried from the local file; the
                        // failure propagates as a RuntimeException.
                        throw new RuntimeException("Read BLOB of product " + productName + " with version " + productVersion + " fail!", tr);
                    } finally {
                        IOUtils.closeQuietly(ois);
                        IOUtils.closeQuietly(acis);
                    }
                    return product;
                }

                // 若未读取到则从本地产品包中读取索引，并存入DB一份
                ProductFilenameModel filenameModel = ProductFilenameModel.generateByParams(productName, productType, null, productVersion);
                Map<String, ProductIndexItem> prdIdxItemMap = ProductUtil.readProductIndexFromLocalFile(filenameModel);
                if (prdIdxItemMap == null) {
                    // If no local index can be read, the method returns null and nothing is
                    // stored.
                    return null;
                } else {
                    product = new Product(productName, productType, productVersion, prdIdxItemMap);
                    ProductUtil.initPackageJson(product);
                    try {
                        // Saves the index as a blob so later calls take the blob path above;
                        // addProductToDB also refreshes the map entry.
                        addProductToDB(product);
                    } catch (SQLException e) {
                        throw new RuntimeException("Store product " + productName + " with version " + productVersion + " to DB fail!", e);
                    }
                }
            } finally {
                // Closes the statement on every path, including the early returns and thrown
                // exceptions.
                IOUtils.closeQuietly(getProductIndexBlobSQL);
            }
        }

        return product;
    }

    /**
     * Runs when the database has no schema version yet, and getProductNameVersionDBMap also calls
     * it when the table is empty. Under SQLiteOpenHelper it runs inside a transaction, so an
     * exception rolls back the table and rows and leaves the version unset, and the next open runs
     * it again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 清除不可靠的本地文件
        File localProductDirectory = Setting.getLocalProductDirectory();
        // Local product files are deleted first because no rows describe them; every bundled
        // package is copied again below.
        if (localProductDirectory.exists() && localProductDirectory.isDirectory()) {
            try {
                File[] productFiles = localProductDirectory.listFiles();
                for (File productFile : productFiles) {
                    FileUtils.deleteDirOrFile(productFile);
                }
                WingLOG.e(TAG, "Clean " + localProductDirectory.getAbsolutePath() + " success!");
            } catch (Exception e) {
                WingLOG.e(TAG, "Clean " + localProductDirectory.getAbsolutePath() + " fail!", e);
            }
        }

        // 获取所有产品包文件列表
        String[] productFiles;
        try {
            AssetManager assetManager = Setting.getApplicationContext().getAssets();
            productFiles = assetManager.list("product");
        } catch (IOException e) {
            WingLOG.e(TAG, "Get productFiles from assert fail!", e);
            // If the asset list cannot be read, the method returns without creating the table.
            return;
        }

        // Checks asset readability and free space before anything is written; failures there
        // throw, so the table is not created.
        if (!checkInnerProductsRequire(productFiles)) {
            throw new SQLiteException("onCreate fail!");
        }

        final long startTime = SystemClock.uptimeMillis();

        // 创建数据表
        db.execSQL("CREATE TABLE IF NOT EXISTS product (" +
                "name TEXT," +
                "type TEXT," +
                "version TEXT," +
                "prd_index BLOB" +
                ")");
        // The unique (name, version) index makes INSERT OR REPLACE overwrite a row with the same
        // name and version instead of adding a duplicate.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS productNameVersion ON product(name,version)");

        SQLiteStatement insertProductSQL = null;

        try {
            // 预编译插入语句
            insertProductSQL = db.compileStatement("INSERT OR REPLACE INTO product (name, type, version, prd_index) VALUES (?, ?, ?, ?)");

            // 初始化产品包至本地目录
            ProductFilenameModel pfm;
            for (String productFilename : productFiles) {
                pfm = ProductFilenameModel.generateByFilename(productFilename);
                // A filename that does not parse, or that has no end version, cannot be keyed, so
                // the app is stopped here: killAppWithApkCheckFail throws.
                if (pfm == null || TextUtils.isEmpty(pfm.endVersion)) {
                    WingLOG.e(TAG, "内置产品包 [ " + productFilename + " ] 文件名不合法!");
                    killAppWithApkCheckFail();
                }

                int i = 0;
                // Allows up to three copy attempts, and only the last one passes true to
                // assetToLocal. A row is inserted only after a successful copy.
                for (; i < 3; i++) {
                    boolean moveSuccess = ProductUtil.assetToLocal(productFilename, i >= 2);
                    if (moveSuccess) {
                        insertProductSQL.clearBindings();
                        insertProductSQL.bindString(1, pfm.name);
                        insertProductSQL.bindString(2, pfm.type);
                        insertProductSQL.bindString(3, pfm.endVersion);
                        // The index starts as NULL; generateProductWithName fills it on first use.
                        insertProductSQL.bindNull(4);
                        insertProductSQL.executeInsert();
                        break;
                    }
                }

                // i reaches 3 only when no attempt succeeded, because a success breaks out with i
                // at 0, 1 or 2.
                if (i >= 3) {
                    WingLOG.e(TAG, "内置产品包 [ " + productFilename + " ] 安装失败!");
                    killAppWithApkCheckFail();
                    throw new SQLiteException("onCreate fail!");
                }
            }
        } finally {
            WingLOG.e(TAG, "Product database onCreate use  " + (SystemClock.uptimeMillis() - startTime) + "ms");
            IOUtils.closeQuietly(insertProductSQL);
        }
    }

    private void killAppWithApkCheckFail() {
        killAppWithApkCheckFail(null);
    }

    /**
     * Posts the toast to the main looper, since a Toast needs a Looper thread and the caller may
     * be a worker thread. It then throws on the calling thread, so it never returns normally and
     * callers stop at the call.
     */
    private void killAppWithApkCheckFail(Throwable throwable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Setting.getApplicationContext(), "安装包校验出错，请卸载程序后，重新下载安装！", Toast.LENGTH_LONG).show();
            }
        });

        if (throwable != null) {
            throw new RuntimeException("Wing产品包校验出错，请检查APK打包是否正确！", throwable);
        } else {
            throw new RuntimeException("Wing产品包校验出错，请检查APK打包是否正确！");
        }
    }

    /**
     * 检查内置产品包文件合法性
     *
     * @param productFiles 产品包列表
     * @return Boolean 文件合法性检查结果
     */
    private boolean checkInnerProductsRequire(String[] productFiles) {
        // With no bundled packages there is nothing to copy, so the space check is skipped.
        if (productFiles == null || productFiles.length == 0) {
            // 没有内置prd文件
            return true;
        }

        // 检查内置prd文件合法性
        long totalAssetProductSize = 0;
        InputStream inputStream = null;
        Context applicationContext = Setting.getApplicationContext();
        AssetManager assets = applicationContext.getAssets();
        for (String productFile : productFiles) {
            try {
                inputStream = assets.open("product/" + productFile);
                // Takes available() of each opened asset as its size and adds it to the total.
                totalAssetProductSize += inputStream.available();
            } catch (IOException e) {
                WingLOG.e(TAG, "内置产品包 [ " + productFile + " ] 读取失败!", e);
                killAppWithApkCheckFail(e);
                return false;
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }

        // 检查剩余空间是否充足
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // The int getters are used up to API 17 because the long variants exist only from API 18.
        long blockSize = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ? stat.getBlockSize() : stat.getBlockSizeLong();
        long avaliableBlocks = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ? stat.getAvailableBlocks() : stat.getAvailableBlocksLong();
        long availableBytesSize = blockSize * avaliableBlocks;
        // Requires more than twice the total asset size to be free. Example: 30 MB of assets need
        // over 60 MB free; with 55 MB free this throws, with 70 MB free both checks pass, and with
        // 10 MB of assets and 40 MB free only the warning below is shown.
        if (availableBytesSize <= totalAssetProductSize * 2) {
            // 提示剩余空间不足
            BigDecimal sizeInM = BigDecimal.valueOf(totalAssetProductSize * 2.0 / 1024 / 1024);
            final String sizeInMStr = sizeInM.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Setting.getApplicationContext(), "手机剩余空间不足" + sizeInMStr + "M, 无法正常运行，请清理后再试！", Toast.LENGTH_LONG).show();
                }
            });

            // Throwing here aborts onCreate before the table is created.
            throw new RuntimeException("手机剩余空间不足" + sizeInMStr + "M, 无法正常运行，请清理后再试！");
        } else if (availableBytesSize < MINIMUM_SIZE) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Setting.getApplicationContext(), "手机空间剩余不足50M，请尽快清理，以免影响后续使用！", Toast.LENGTH_LONG).show();
                }
            });
        }

        return true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On an empty table this call runs onCreate and returns an empty map, and the upgrade
        // still continues below.
        Map<String, String[]> productNameVersionDBMap = getProductNameVersionDBMap(db);
        if (productNameVersionDBMap != null) {
            final long startTime = SystemClock.uptimeMillis();

            // 获取所有产品包文件列表
            String[] productFiles;
            try {
                AssetManager assetManager = Setting.getApplicationContext().getAssets();
                productFiles = assetManager.list("product");
            } catch (IOException e) {
                WingLOG.e(TAG, "Get productFiles from assert fail!", e);
                // Returning here leaves the existing rows untouched.
                return;
            }

            // 获取本地产品包文件
            List<String> oldProductFilenames = null;
            File localProductDirectory = Setting.getLocalProductDirectory();
            if (localProductDirectory.exists() && localProductDirectory.isDirectory()) {
                String[] filenames = localProductDirectory.list();
                if (filenames != null && filenames.length > 0) {
                    // Lists the files now in the local directory. Each file that matches a bundled
                    // package is removed from this list below, and whatever remains is deleted.
                    oldProductFilenames = new ArrayList<String>(filenames.length);
                    Collections.addAll(oldProductFilenames, filenames);
                }
            }

            // 清空数据库
            db.execSQL("DELETE FROM product");
            SQLiteStatement insertProductSQL = null;
            try {
                // 预编译插入语句
                insertProductSQL = db.compileStatement("INSERT OR REPLACE INTO product (name, type, version, prd_index) VALUES (?, ?, ?, ?)");

                // 初始化产品包至本地目录
                ProductFilenameModel pfm;
                for (String productFilename : productFiles) {
                    pfm = ProductFilenameModel.generateByFilename(productFilename);
                    if (pfm == null || TextUtils.isEmpty(pfm.endVersion)) {
                        // Unlike onCreate, a bad bundled filename is skipped here rather than
                        // stopping the app.
                        continue;
                    }

                    int i = 0;
                    for (; i < 3; i++) {
                        // All three attempts pass false, while onCreate passes true on its last
                        // attempt.
                        if (ProductUtil.assetToLocal(productFilename, false)) {
                            insertProductSQL.clearBindings();
                            insertProductSQL.bindString(1, pfm.name);
                            insertProductSQL.bindString(2, pfm.type);
                            insertProductSQL.bindString(3, pfm.endVersion);
                            insertProductSQL.bindNull(4);
                            insertProductSQL.executeInsert();

                            // 保留该产品包文件
                            if (oldProductFilenames != null) {
                                oldProductFilenames.remove(productFilename);
                            }

                            WingLOG.e(TAG, "Init assert product file of [" + pfm.name + "] success!");
                            break;
                        }
                    }

                    // A package that fails all three copies is only logged and gets no row.
                    if (i >= 3) {
                        WingLOG.e(TAG, "Init assert product file [" + productFilename + "] fail!");
                    }
                }

                // 清理本地多余产品包
                if (oldProductFilenames != null) {
                    File productFile;
                    // Deletes local files left over from older or downloaded packages, whose rows
                    // were already removed above.
                    for (String filename : oldProductFilenames) {
                        productFile = new File(localProductDirectory, filename);
                        FileUtils.deleteDirOrFile(productFile);
                    }
                }

                // 清理远程产品包缓存目录
                File cacheDirectory = WingContainer.getCacheDirectory();
                // Also deletes the remote download cache under the container cache directory.
                FileUtils.deleteDirOrFile(new File(cacheDirectory, "remote_cache"));
            } finally {
                WingLOG.e(TAG, "Product database onUpgrade use  " + (SystemClock.uptimeMillis() - startTime) + "ms");
                IOUtils.closeQuietly(insertProductSQL);
            }
        }
    }

    /**
     * 从DB中获取产品包名称与版本参数映射
     *
     * @param db 数据库
     * @return 产品包名称与版本参数映射Map
     */
    private Map<String, String[]> getProductNameVersionDBMap(SQLiteDatabase db) {
        // Returns name to {type, version}. When the table has no rows, onCreate runs on this
        // database to reinstall the bundled products, and an empty map is returned. If a name has
        // several versions, the last row read wins.
        // Concurrent, because addProductToDB changes it while other threads read it.
        Map<String, String[]> prdNameVersionDBMap = new ConcurrentHashMap<String, String[]>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name, type, version FROM product", null);
            if (cursor.isAfterLast()) {
                onCreate(db);
                return prdNameVersionDBMap;
            }

            cursor.moveToFirst();
            do {
                // The query's column order is name, type, version, so each array holds {type,
                // version}, which generateProductWithName reads at indexes 0 and 1.
                prdNameVersionDBMap.put(cursor.getString(0), new String[]{cursor.getString(1), cursor.getString(2)});
            } while (cursor.moveToNext());
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        return prdNameVersionDBMap;
    }

    /**
     * 数据库open回调. 从数据库中获取串包名和版本号的对应关系
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this whenever it opens the database, after any onCreate or
        // onUpgrade.
        if (!isReady) {
            final long startTime = SystemClock.uptimeMillis();
            productNamePropsDBMap = getProductNameVersionDBMap(db);

            // An empty map leaves isReady false, so the next onOpen reads the table again.
            if (productNamePropsDBMap != null && !productNamePropsDBMap.isEmpty()) {
                isReady = true;
            }

            WingLOG.e(TAG, "Product database onOpen use  " + (SystemClock.uptimeMillis() - startTime) + "ms");
        }
    }

    /**
     * 获取产品包名称与版本参数映射
     *
     * @return 产品包名称与版本参数映射Map
     */
    public Map<String, String[]> getProductNamePropsDBMap() {
        // Returns a read-only view of the current map object. The view shows later puts by
        // addProductToDB, but not a replacement of the field. Before onOpen has run the field is
        // null, and Collections.unmodifiableMap throws NullPointerException.
        return Collections.unmodifiableMap(productNamePropsDBMap);
    }

    /**
     * 将产品包信息加入到DB中, 不进行完整性校验
     *
     * @param product 产品包
     */
    public synchronized void addProductToDB(Product product) throws SQLException {
        // 将product备在SQLlite中
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Serializes the product index in memory for the BLOB column; the method is synchronized,
        // so concurrent adds run one at a time.
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            product.writeProductIndexToExternal(oos);
            oos.flush();
            oos.close();
        } catch (IOException ioe) {
        }

        SQLiteStatement insertProductSQL = null;
        try {
            // On first use this opens the database, which runs onOpen and fills the map written at
            // the end of this method.
            SQLiteDatabase db = getWritableDatabase();
            // Because of the unique (name, version) index, saving the same name and version again
            // replaces that row's blob.
            insertProductSQL = db.compileStatement("INSERT OR REPLACE INTO product (name, type, version, prd_index) VALUES (?, ?, ?, ?)");
            insertProductSQL.bindString(1, product.name);
            insertProductSQL.bindString(2, product.type);
            insertProductSQL.bindString(3, product.version);
            insertProductSQL.bindBlob(4, baos.toByteArray());
            insertProductSQL.executeInsert();

            // The map is updated only after the insert succeeds. A new version of an existing name
            // replaces the name's map entry, while the row for the old version stays in the table.
            productNamePropsDBMap.put(product.name, new String[]{product.type, product.version});
        } finally {
            IOUtils.closeQuietly(insertProductSQL);
        }
    }
}
