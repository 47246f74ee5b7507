/*
 * Reads cached content either from a plain file named by a file URI or from a byte range inside a
 * shared product archive file. For WZ items, the archive named by the index item's filename is
 * memory-mapped on first use. The mapping and its open RandomAccessFile are kept in static maps
 * shared by every instance, and the index item's startIdx and size select the bytes. The string
 * and stream accessors all go through getCacheAsBytes. clean() resets and drops the shared
 * mappings and closes their files, so the next read maps the archive again.
 */
package com.alibaba.android.wing.cache.model;

import android.os.SystemClock;

import com.alibaba.android.wing.product.model.ProductIndexItem;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CacheItem {
    private static final String TAG = "CacheItem";
    public final String uriStr;
    public final Type type;
    /**
     * Null for FILE items built by the one-argument constructor; WZ reads dereference it without a
     * check.
     */
    public final ProductIndexItem productIndexItem; // nullable

    /**
     * Keyed by archive file name: one mapping per archive, reused by every WZ item that points
     * into it.
     */
    private static final ConcurrentMap<String, MappedByteBuffer> PRODUCT_MAPPED_BYTE_BUFFER_MAP = new ConcurrentHashMap<String, MappedByteBuffer>();
    /**
     * Keeps the file behind each mapping open so clean() can close it later.
     */
    private static final ConcurrentMap<String, RandomAccessFile> PRODUCT_RANDOM_ACCESS_FILE_MAP = new ConcurrentHashMap<String, RandomAccessFile>();

    public CacheItem(String uriStr) {
        this.uriStr = uriStr;
        this.type = Type.FILE;
        this.productIndexItem = null;
    }

    public CacheItem(String uriStr, ProductIndexItem productIndexItem) {
        this.uriStr = uriStr;
        this.type = Type.WZ;
        this.productIndexItem = productIndexItem;

    }

    /**
     * WZ item with no URI; toString then prints the index item, and read-failure logs print null
     * for the URI.
     */
    public CacheItem(ProductIndexItem productIndexItem) {
        this.uriStr = null;
        this.type = Type.WZ;
        this.productIndexItem = productIndexItem;
    }

    /**
     * clear() only resets each buffer's position and limit; the maps are emptied, and then the
     * files are closed.
     */
    public static void clean() {
        for (MappedByteBuffer mappedByteBuffer : PRODUCT_MAPPED_BYTE_BUFFER_MAP.values()) {
            mappedByteBuffer.clear();
        }
        PRODUCT_MAPPED_BYTE_BUFFER_MAP.clear();

        for(RandomAccessFile randomAccessFile : PRODUCT_RANDOM_ACCESS_FILE_MAP.values()) {
            IOUtils.closeQuietly(randomAccessFile);
        }
        PRODUCT_RANDOM_ACCESS_FILE_MAP.clear();
    }

    @Override
    public String toString() {
        if(uriStr != null) {
            return "CacheItem{" +
                    "uriStr='" + uriStr + '\'' +
                    ", type=" + type +
                    '}';
        } else if(productIndexItem != null) {
            return "CacheItem{" +
                    productIndexItem +
                    "', type=" + type +
                    '}';
        } else {
            return "NULL";
        }

    }

    /**
     * Decodes with the platform default charset.
     */
    public String getCacheAsString() {
        return new String(getCacheAsBytes());
    }

    /**
     * Returns "" instead of throwing when the charset is unsupported.
     */
    public String getCacheAsString(String charsetName) {
        String content = "";
        try {
            content = new String(getCacheAsBytes(), charsetName);
        } catch (Throwable throwable) {
        }
        return content;
    }

    public byte[] getCacheAsBytes() {
        // This empty array is what comes back when a WZ archive can't be mapped or read, or when a
        // FILE item doesn't exist.
        byte[] content = new byte[0];

        if (type == Type.WZ) {
            String filename = productIndexItem.filename;
            int size = productIndexItem.size;
            MappedByteBuffer mappedByteBuffer = PRODUCT_MAPPED_BYTE_BUFFER_MAP.get(filename);
            // map the product file on first access
            if(mappedByteBuffer == null) {
                synchronized (PRODUCT_RANDOM_ACCESS_FILE_MAP) {
                    if(!PRODUCT_MAPPED_BYTE_BUFFER_MAP.containsKey(filename)) {
                        RandomAccessFile randomAccessFile = null;
                        try {
                            File file = new File(Setting.getLocalProductDirectory(), filename);
                            randomAccessFile = new RandomAccessFile(file, "r");
                            mappedByteBuffer = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
                            PRODUCT_MAPPED_BYTE_BUFFER_MAP.putIfAbsent(filename, mappedByteBuffer);
                            PRODUCT_RANDOM_ACCESS_FILE_MAP.putIfAbsent(filename, randomAccessFile);
                        } catch (Throwable throwable) {
                            // Nothing is cached on failure, so the next call tries to map the
                            // archive again.
                            IOUtils.closeQuietly(randomAccessFile);
                        }
                    } else {
                        mappedByteBuffer = PRODUCT_MAPPED_BYTE_BUFFER_MAP.get(filename);
                    }
                }
            }

            if(mappedByteBuffer != null) {
                // All readers of an archive share the buffer's position, so the seek and the bulk
                // read must run under one lock; a single global lock covers all archives.
                synchronized (PRODUCT_MAPPED_BYTE_BUFFER_MAP) {
                    long startTime = SystemClock.uptimeMillis();
                    long useTime = 0;
                    try {
                        // rewind sets position 0, then position jumps to startIdx; with startIdx
                        // 100 and size 20 the read copies bytes 100 to 119. A range past the limit
                        // throws, and the empty array is returned.
                        mappedByteBuffer.rewind().position(productIndexItem.startIdx);
                        content = new byte[size];
                        mappedByteBuffer.get(content);
                    } catch (Throwable throwable) {
                        WingLOG.e(TAG, "Read bytes from [" + uriStr + "] fail!", throwable);
                        content = new byte[0];
                    } finally {
                        // Slow reads over 1 ms are logged only in debug builds.
                        if (WingConstants.isDebug) {
                            useTime = SystemClock.uptimeMillis() - startTime;
                            if(useTime > 1) {
                                WingLOG.e(TAG, "Read " + size + " bytes from [" + uriStr + "] use " + useTime + "ms!");
                            }
                        }

                    }
                }
            }

        } else if (type == Type.FILE) {
            if (exists()) {
                long startTime = SystemClock.uptimeMillis();
                long useTime;

                InputStream inputStream = null;
                try {
                    File file = new File(new URI(uriStr));
                    inputStream = new FileInputStream(file);
                    // Loads the whole file into memory.
                    content = IOUtils.toByteArray(inputStream);
                } catch (URISyntaxException e) {
                    content = null;
                } catch (IOException e) {
                    WingLOG.e(TAG, toString() + " getCacheAsBytes fail!", e);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                    if (WingConstants.isDebug) {
                        useTime = SystemClock.uptimeMillis() - startTime;
                        if (WingConstants.isDebug && useTime > 1) {
                            WingLOG.e(TAG, "Read " + (content == null ? 0 : content.length) + " bytes from [" + uriStr + "] use " + useTime + "ms!");
                        }
                    }
                }
            }
        }
        return content;
    }

    public InputStream getCacheAsInputStream() throws IOException {
        byte[] bytes = getCacheAsBytes();
        // Wraps an in-memory copy, so the stream holds no file open.
        return new ByteArrayInputStream(bytes);
    }

    public boolean exists() {
        boolean result = false;
        if (type == Type.WZ) {
            // WZ items count as present without checking the archive file.
            result = true;

        } else if (type == Type.FILE) {
            File file = null;
            try {
                file = new File(new URI(uriStr));
                // Directories and unreadable files count as absent, as does a malformed URI.
                if (file.exists() && file.isFile() && file.canRead()) {
                    result = true;
                }
            } catch (URISyntaxException e) {
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheItem cacheItem = (CacheItem) o;

        // Equal when URI, type and index item all match, with null matching only null.
        return (uriStr != null ? uriStr.equals(cacheItem.uriStr) : cacheItem.uriStr == null) && type == cacheItem.type && !(productIndexItem != null ? !productIndexItem.equals(cacheItem.productIndexItem) : cacheItem.productIndexItem != null);

    }

    @Override
    public int hashCode() {
        int result = uriStr != null ? uriStr.hashCode() : 0;
        // Combines the same three fields equals compares, so equal items hash alike.
        result = 31 * result + type.hashCode();
        result = 31 * result + (productIndexItem != null ? productIndexItem.hashCode() : 0);
        return result;
    }

    public enum Type {
        WZ, FILE
    }
}
