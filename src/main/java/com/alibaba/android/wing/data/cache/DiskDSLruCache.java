/*
 * Stores DSEntry values as files in a DiskLruCache directory under the app's cache folder. putDS
 * serializes an entry through an editor and commits it only if the write succeeded. getDS reads
 * the entry back and deletes it once its expiry time has passed. Both methods pass keys through
 * encodeKey, so they agree on entry names.
 */
package com.alibaba.android.wing.data.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;

import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.disklrucache.DiskLruCache;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DiskDSLruCache implements DSCache {
    private static final String TAG = DiskDSLruCache.class.getSimpleName();
    private DiskLruCache mDiskCache;
    private static int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * Each entry holds a single value, written and read at index 0.
     */
    private static final int VALUE_COUNT = 1;

    public DiskDSLruCache(Context context, String uniqueName, int diskCacheSize) {
        super();
        try {
            final File diskCacheDir = getDiskCacheDir(context, uniqueName);
            // If opening fails, the error is only logged and mDiskCache stays null: puts are then
            // dropped and every lookup misses.
            mDiskCache = DiskLruCache.open(diskCacheDir, Setting.getApkVersion(), VALUE_COUNT, diskCacheSize);
        } catch (IOException e) {
            WingLOG.e(DiskDSLruCache.TAG, "Create DiskDSLruCache fail!", e);
        }
    }

    /**
     * Returns false instead of throwing when serialization fails, so putDS can abort the edit; the
     * stream is closed on every path.
     */
    private boolean writeDSDataToFile(DSEntry data, DiskLruCache.Editor editor) throws IOException {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE));
            data.writeExternal(out);
            out.flush();
            return true;

        } catch (Exception e) {
            WingLOG.e(DiskDSLruCache.TAG, "error write ds result:", e);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return false;
    }

    /**
     * Добавляет объект полученный из ДС в кеш на диске
     */
    @Override
    public void putDS(String key, DSEntry data) {
        DiskLruCache.Editor editor = null;
        try {
            key = encodeKey(key);
            // A null editor, from a cache that failed to open or that refuses the edit, means
            // nothing is written.
            editor = mDiskCache == null ? null : mDiskCache.edit(key);
            if (editor == null) {
                return;
            }

            // Commits only after the data reached the output stream; a failed write is aborted so
            // no partial entry is kept.
            if (writeDSDataToFile(data, editor)) {
                mDiskCache.flush();
                editor.commit();
                if (WingConstants.isDebug) {
                    WingLOG.d(DiskDSLruCache.TAG, "ds data put on disk cache " + key);
                }
            } else {
                editor.abort();
                if (WingConstants.isDebug) {
                    WingLOG.d(DiskDSLruCache.TAG, "ERROR on: ds data put on disk cache " + key);
                }
            }
        } catch (IOException e) {
            // An IOException from editing, flushing or committing also aborts the edit, and errors
            // from the abort itself are ignored.
            if (WingConstants.isDebug) {
                WingLOG.d(DiskDSLruCache.TAG, "ERROR on: ds data put on disk cache " + key);
            }
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public DSEntry getDS(String url) {
        DiskLruCache.Snapshot snapshot = null;
        ObjectInputStream ois = null;
        try {
            final String key = encodeKey(url);
            // A cache that failed to open throws here and ends in the catch below, so the lookup
            // returns null.
            snapshot = mDiskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            final InputStream in = snapshot.getInputStream(0);
            if (in == null) {
                return null;
            }
            ois = new ObjectInputStream(new BufferedInputStream(in, IO_BUFFER_SIZE));
            DSEntry result = new DSEntry();
            result.readExternal(ois);
            // Expiry is checked on read; an expired entry is removed from disk, so later lookups
            // miss without deserializing it again.
            if (isExpired(result.expiredTime())) {
                mDiskCache.remove(key);
                WingLOG.v(DiskDSLruCache.TAG, "Retrieved item from Disk Cache expired");
                return null;
            } else {
                return result;
            }
        } catch (Exception e) {
            // Read and deserialization errors are logged and treated as a miss.
            WingLOG.e(DiskDSLruCache.TAG, "error:ds data read from disk " + url, e);
        } finally {
            // Closes both the object stream and the snapshot, whether the read succeeded, missed
            // or failed.
            IOUtils.closeQuietly(ois);
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return null;
    }

    /**
     * Unlike getDS, this uses the key as given, so callers must pass an already encoded key to
     * find entries stored by putDS.
     */
    public boolean containsKey(String key) {
        boolean contained = false;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = mDiskCache == null ? null : mDiskCache.get(key);
            contained = snapshot != null;
        } catch (IOException e) {
            WingLOG.e(DiskDSLruCache.TAG, "Check key entry fail!", e);
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return contained;
    }

    // Возвращает директорию кеша
    @TargetApi(9)
    private File getDiskCacheDir(Context context, String uniqueName) {
        // Проверка, доступна ли внешняя память или она встроенная(не удаляемая)
        final boolean externalStorageAvailable = Environment
                .MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable();
        final String cachePath;
        if (externalStorageAvailable && context.getExternalCacheDir() != null) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        // For uniqueName "dscache" this yields a dscache folder in the external cache directory
        // when that is usable, and in the internal cache directory otherwise.
        return new File(cachePath + File.separator + uniqueName);
    }

    @Override
    public String encodeKey(String key) {
        // Keys become the decimal String.hashCode, so "a" maps to "97"; a null key throws.
        return String.valueOf(key.hashCode());
    }

    private boolean isExpired(long expiredTime) {
        // Uses strictly later than the stored time, so at exactly expiredTime the entry is still
        // valid.
        return System.currentTimeMillis() > expiredTime;
    }
}
