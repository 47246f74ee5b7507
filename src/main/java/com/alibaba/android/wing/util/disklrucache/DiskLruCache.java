/*
 * Exposes the jakewharton disk cache under this package's own types: every method forwards to the
 * wrapped cache, editor or snapshot, so callers never import the library. A write goes edit,
 * newOutputStream per value index, then commit or abort; a read goes get, getInputStream, then
 * close on the snapshot.
 */
package com.alibaba.android.wing.util.disklrucache;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A size-bounded cache of files on disk, handed on to the jakewharton DiskLruCache. Keys match
 * {@code [a-z0-9_-]{1,64}}.
 */
public class DiskLruCache implements Closeable {
    private final com.jakewharton.disklrucache.DiskLruCache cache;

    private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
        this.cache = cache;
    }

    /** Opens the cache in the directory, creating it if needed; a new appVersion clears it. */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        // maxSize is in bytes; once it is exceeded, least recently used entries are evicted in the
        // background.
        return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    /** The entry's current values, or null when absent or not yet readable. */
    public Snapshot get(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = cache.get(key);
        return snapshot == null ? null : new Snapshot(snapshot);
    }

    /** An editor for the entry, or null when another edit is in progress. */
    public Editor edit(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Editor editor = cache.edit(key);
        // Until this editor commits or aborts, every further edit of the same key returns null.
        return editor == null ? null : new Editor(editor);
    }

    /**
     * Returns false when the key is absent or currently being edited, and true once its files are
     * deleted.
     */
    public boolean remove(String key) throws IOException {
        return cache.remove(key);
    }

    public void flush() throws IOException {
        cache.flush();
    }

    public boolean isClosed() {
        return cache.isClosed();
    }

    @Override
    public void close() throws IOException {
        // Closing aborts edits still in progress; afterwards isClosed is true and other calls
        // fail.
        cache.close();
    }

    /** Edits the values of one entry; they become visible on {@link #commit()}. */
    public static class Editor {
        private final com.jakewharton.disklrucache.DiskLruCache.Editor editor;

        Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        /**
         * index must be below the valueCount given to open.
         */
        public OutputStream newOutputStream(int index) throws IOException {
            return editor.newOutputStream(index);
        }

        /**
         * For a new entry every value index must have been written first; otherwise the library
         * aborts the edit and throws.
         */
        public void commit() throws IOException {
            editor.commit();
        }

        public void abort() throws IOException {
            editor.abort();
        }

        /** Aborts the edit unless it was committed; errors are ignored. */
        public void abortUnlessCommitted() {
            editor.abortUnlessCommitted();
        }
    }

    /** The values of one entry as they were when read; close it when done. */
    public static class Snapshot implements Closeable {
        private final com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot;

        Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        /**
         * The streams were opened when get ran, so they keep returning those values even if the
         * entry is edited meanwhile.
         */
        public InputStream getInputStream(int index) {
            return snapshot.getInputStream(index);
        }

        @Override
        public void close() {
            snapshot.close();
        }
    }
}
