/*
 * Keeps product-scoped key/value pairs in two places. Entries stored without an expiry live only
 * in a static in-memory map, while entries with an expiry go to the SQLite table cache_db with an
 * absolute deadline in milliseconds. Each operation validates its arguments, makes sure the
 * product's inner map exists, consults that map first and then falls through to the table. Expired
 * rows are not swept in bulk; get deletes a row when it finds that its deadline has passed.
 */
package com.alibaba.android.wing.storage.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.android.wing.storage.Storage;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 内置产品key/value存储实现类
 * 
 */
public class StorageImpl extends SQLiteOpenHelper implements Storage{

    // Cache DB
    private static final String CACHE_DB_NAME = "cache.db";
    private static final String TABLE_NAME = "cache_db";
    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS " + "cache_db" + " (product TEXT, key TEXT, value TEXT, expire TEXT, UNIQUE(product, key))";

    // Caches
    private static final String GET_VALUE_SQL = "SELECT value, expire FROM cache_db WHERE key=? AND product=?";
    /**
     * The outer key is the product and the inner map holds key to value for entries stored with
     * exp of zero or less. Being static, it is shared by every instance and lives only as long as
     * the process.
     */
    private static final ConcurrentMap<String, ConcurrentMap<String, String>> PRD_MEM_CACHE_DB = new ConcurrentHashMap<String, ConcurrentMap<String, String>>();

    /**
     * Opening the writable database runs onCreate on first use, so the table exists before other
     * calls. Without this call, creation happens on the first operation that touches the database.
     */
    public void init() {
        //只为了触发database create
        getWritableDatabase();
    }

    @Override
    public String get(String prd, String key) {
        if (prd == null || prd.length() == 0 || key == null || key.length() == 0) {
            WingLOG.e("StorageImpl", "Argument is wrong!");
            return null;
        }

        if (!PRD_MEM_CACHE_DB.containsKey(prd)) {
            PRD_MEM_CACHE_DB.put(prd, new ConcurrentHashMap<String, String>());
        }

        ConcurrentMap<String, String> memCacheDB = PRD_MEM_CACHE_DB.get(prd);
        // A memory hit returns at once with no expiry check, since memory entries carry no
        // deadline.
        if (memCacheDB.containsKey(key)) {
            return memCacheDB.get(key);
        }

        // Load from DB
        SQLiteDatabase sqliteDB = null;
        Cursor cursor = null;
        boolean needDelete = false;
        try {
            sqliteDB = getReadableDatabase();

            cursor = sqliteDB.rawQuery(GET_VALUE_SQL, new String[] { key, prd });
            // UNIQUE(product, key) allows at most one row for the pair, so only the first row is
            // read.
            if (cursor.moveToNext()) {
                // expire check
                String expire = cursor.getString(cursor.getColumnIndex("expire"));
                long expireLong = Long.parseLong(expire);
                // The expire column holds the absolute deadline as a decimal string. A row written
                // at 1,000,000 ms with exp 5 holds "1005000" and counts as gone from that instant
                // on.
                if (System.currentTimeMillis() >= expireLong) {
                    needDelete = true;
                } else {
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    return value;
                }
            }
        } catch (Exception e) {
            WingLOG.e("StorageImpl", "Fail to remove key: " + key, e);

        } finally {
            IOUtils.closeQuietly(cursor);
        }

        // The delete runs after the finally block has closed the cursor. A failed delete is only
        // logged, so the caller still gets null.
        if (needDelete) {
            try {
                // The helper's shared connection stays open for other threads; delete through it.
                getWritableDatabase().delete(TABLE_NAME, "key = ? and product = ?", new String[] { key, prd });
            } catch (Exception e) {
                WingLOG.e("StorageImpl", "Fail to delete key: " + key, e);
            }
        }

        return null;
    }

    @Override
    public boolean put(String prd, String key, String value, long exp) {
        // 31536000 seconds is 365 days, the largest expiry accepted. A zero or negative exp is
        // allowed and selects memory-only storage.
        if (prd == null || prd.length() == 0 || key == null || key.length() == 0 || value == null || exp > 31536000L) {
            WingLOG.e("StorageImpl", "Argument is wrong!");
            return false;
        }

        if (!PRD_MEM_CACHE_DB.containsKey(prd)) {
            PRD_MEM_CACHE_DB.put(prd, new ConcurrentHashMap<String, String>());
        }
        ConcurrentMap<String, String> memCacheDB = PRD_MEM_CACHE_DB.get(prd);

        // Memory-only values are not written to the table, so any persisted row for the same key
        // stays in place and is shadowed by get while the memory entry exists.
        if (exp <= 0) {
            memCacheDB.put(key, value);
            return true;
        }

        // Dropping the memory entry lets get reach the new row; otherwise an older memory-only
        // value would keep being returned first.
        memCacheDB.remove(key);

        ContentValues vals = new ContentValues();
        vals.put("product", prd);
        vals.put("key", key);
        vals.put("value", value);
        String exptime = Long.toString(System.currentTimeMillis() + 1000L * exp);
        vals.put("expire", exptime);

        try {
            // CONFLICT_REPLACE together with UNIQUE(product, key) overwrites an existing row for
            // the pair, so a duplicate key does not make put fail. A result of -1 signals an
            // insert error.
            long newId = getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, vals, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
            return newId != -1;
        } catch (Exception e) {
            WingLOG.e("StorageImpl", "Fail to put { key: " + key + ", value: " + value + "}", e);
        }

        return false;
    }

    @Override
    public boolean putWithCheck(String prd, String key, String oldValue, String newValue, long exp) {
        if (prd == null || prd.length() == 0 || key == null || key.length() == 0 || newValue == null || exp > 31536000L) {
            WingLOG.e("StorageImpl", "Argument is wrong!");
            return false;
        }

        if (!PRD_MEM_CACHE_DB.containsKey(prd)) {
            PRD_MEM_CACHE_DB.put(prd, new ConcurrentHashMap<String, String>());
        }
        ConcurrentMap<String, String> memCacheDB = PRD_MEM_CACHE_DB.get(prd);

        // With no expiry, the check and the store happen atomically on the concurrent map.
        // putIfAbsent succeeds only when the key is absent from memory, and replace only when the
        // memory value equals oldValue. Rows in the table are not consulted in this branch.
        if (exp <= 0) {
            if (oldValue == null) {
                return memCacheDB.putIfAbsent(key, newValue) == null;
            } else {
                return memCacheDB.replace(key, oldValue, newValue);
            }
        }

        // A value held in memory is the existing one: it is checked here, and on a match the new
        // value is stored as put stores it.
        if (memCacheDB.containsKey(key)) {
            // With a null oldValue, a present memory entry makes this fail. On a match, the entry
            // is removed and put writes the new value with its expiry to the table.
            return oldValue != null && memCacheDB.remove(key, oldValue) && put(prd, key, newValue, exp);
        }
        memCacheDB.remove(key);

        ContentValues vals = new ContentValues();
        vals.put("value", newValue);
        String exptime = Long.toString(System.currentTimeMillis() + 1000L * exp);
        vals.put("expire", exptime);

        // A null oldValue means store only if absent. An existing row for the pair violates
        // UNIQUE(product, key), so insertOrThrow throws, the error is logged and false is
        // returned.
        if (oldValue == null) {
            vals.put("product", prd);
            vals.put("key", key);
            try {
                return getWritableDatabase().insertOrThrow(TABLE_NAME, null, vals) != -1;
            } catch (Exception e) {
                WingLOG.e("StorageImpl", "Fail to put { key: '" + key + "', newValue: '" + newValue + "'}", e);
            }
        } else {
            try {
                SQLiteDatabase sqliteDB = getWritableDatabase();
                // The WHERE clause makes the update conditional on the stored value equalling
                // oldValue, and exactly one changed row counts as success. The row's deadline is
                // not checked here.
                int result = sqliteDB.update(TABLE_NAME, vals, "key = ? and value = ? and product = ?", new String[] { key, oldValue, prd });
                return  result == 1;
            } catch (Exception e) {
                WingLOG.e("StorageImpl", "Fail to put { key: '" + key + "', oldValue: '" + oldValue + "', newValue: '" + newValue + "'}", e);
            }
        }

        return false;
    }

    @Override
    public boolean remove(String prd, String key) {
        if (prd == null || prd.length() == 0 || key == null || key.length() == 0) {
            WingLOG.e("StorageImpl", "Argument is wrong!");
            return false;
        }

        if (!PRD_MEM_CACHE_DB.containsKey(prd)) {
            PRD_MEM_CACHE_DB.put(prd, new ConcurrentHashMap<String, String>());
        }

        ConcurrentMap<String, String> memCacheDB = PRD_MEM_CACHE_DB.get(prd);
        if (memCacheDB.containsKey(key)) {
            memCacheDB.remove(key);
        }

        // Returns true whenever the delete runs, whether or not a row or a memory entry existed
        // for the key.
        try {
            SQLiteDatabase sqliteDB = getWritableDatabase();
            sqliteDB.delete(TABLE_NAME, "key = ? and product = ?", new String[] { key, prd });
            return true;

        } catch (Exception e) {
            WingLOG.e("StorageImpl", "Fail to remove key: " + key, e);
        }

        return false;
    }

    @Override
    public boolean removeWithCheck(String prd, String key, String oldValue) {
        if (prd == null || prd.length() == 0 || key == null || key.length() == 0 || oldValue == null) {
            WingLOG.e("StorageImpl", "Argument is wrong!");
            return false;
        }

        if (!PRD_MEM_CACHE_DB.containsKey(prd)) {
            PRD_MEM_CACHE_DB.put(prd, new ConcurrentHashMap<String, String>());
        }

        ConcurrentMap<String, String> memCacheDB = PRD_MEM_CACHE_DB.get(prd);
        // A memory entry with a different value ends the call with false. A matching entry is
        // removed, and the table is still checked because the key may also have a persisted row.
        if (memCacheDB.containsKey(key)) {
            boolean removeResult = memCacheDB.remove(key, oldValue);
            if (!removeResult) {
                return false;
            }
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase sqliteDB = getWritableDatabase();
            // One deleted row means the stored value matched. Otherwise the follow-up query tells
            // apart a key with no row, which counts as success because no value remains, from a
            // row holding another value, which gives false.
            int result = sqliteDB.delete(TABLE_NAME, "key = ? and value = ? and product = ?", new String[] { key, oldValue, prd });
            if (result == 1) {
                return true;
            }
            // 未删除时确认该键是否已不存在
            cursor = sqliteDB.rawQuery("select 1 from cache_db where key = ? and product = ?",
                    new String[]{key,prd});
            boolean hasNext = cursor.moveToNext();
            if(!hasNext)
                return true;

        } catch (Exception e) {
            WingLOG.e("StorageImpl", "Fail to remove key: " + key, e);

        }finally {
            IOUtils.closeQuietly(cursor);
        }

        return false;
    }

    public StorageImpl() {
        // Opens cache.db at schema version 2 through the application context that Setting
        // provides. onCreate runs only when the database file does not exist yet.
        super(Setting.getApplicationContext(), CACHE_DB_NAME, null, 2,
                new DatabaseErrorHandler() {
                    @Override
                    public void onCorruption(SQLiteDatabase dbObj) {

                    }
                });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
