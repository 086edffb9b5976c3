package com.brarebex.modogame.common.cache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's file cache, handed on to com.jakewharton.disklrucache.DiskLruCache; getFile gives the
 * file that holds a committed entry's first value.
 */
public final class DiskLruCache {

    private final com.jakewharton.disklrucache.DiskLruCache mCache;

    private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
        mCache = cache;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion,
                valueCount, maxSize));
    }

    public boolean isClosed() {
        return mCache.isClosed();
    }

    /**
     * Null while another edit of the key is in progress.
     */
    public Editor edit(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Editor editor = mCache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    public void flush() throws IOException {
        mCache.flush();
    }

    /**
     * The file of the key's committed value, or null when the cache holds none.
     */
    public File getFile(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = mCache.get(key);
        if (snapshot == null) {
            return null;
        }
        snapshot.close();
        return new File(mCache.getDirectory(), key + ".0");
    }

    public static final class Editor {
        private final com.jakewharton.disklrucache.DiskLruCache.Editor mEditor;

        private Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
            mEditor = editor;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return mEditor.newOutputStream(index);
        }

        public void commit() throws IOException {
            mEditor.commit();
        }
    }
}
