/*
 * Keeps one process-wide video DiskLruCache, opened on first use and reopened after it has been
 * closed. Opening tries the configured cache directory first and falls back to the individual
 * cache directory; if both fail the result is null, so callers must check for null.
 */
package com.brarebex.modogame.common.cache;

import android.content.Context;

import com.brarebex.modogame.Config;

import java.io.File;
import java.io.IOException;

/**
 *
 * Description: DiskLruCache 帮助类
 *
 */
public class DiskLruCacheUtils {
    /**
     * Passed to DiskLruCache.open together with the single value per entry.
     */
    private static final int CACHE_VERSION = 1; //程序Cache规划版本
    private static final int VALUE_COUNT = 1;   //每一个Entry对应Value的数量
    private static volatile DiskLruCache mVideoCache;     //视频缓存

    /**
     * 私有化构造器
     */
    private DiskLruCacheUtils() {

    }

    /**
     * 打开视频缓存
     *
     * @param context
     * @return
     */
    public static DiskLruCache getVideoCache(Context context) {
        // Double-checked locking on the volatile field: the first check skips the lock on the
        // common path, and the second stops two threads from both opening the cache.
        if (mVideoCache == null || mVideoCache.isClosed()) {
            synchronized (DiskLruCacheUtils.class) {
                if (mVideoCache == null || mVideoCache.isClosed()) {
                    mVideoCache = openCacheInternal(context, Config.VIDEO_CACHE_DIR_NAME);
                }
            }
        }

        return mVideoCache;
    }

    /**
     * 打开缓存
     *
     * @param context
     * @param cacheDirPath
     * @return
     */
    private static DiskLruCache openCacheInternal(Context context, String cacheDirPath) {
        DiskLruCache cache = null;
        try {
            cache = DiskLruCache.open(StorageUtils.getOwnCacheDirectory(context, cacheDirPath), CACHE_VERSION,
                    VALUE_COUNT, Config.DEFAULT_VIDEO_CACHE_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
            // Fallback directory used only after the first open throws IOException; if this open
            // throws too, null is returned.
            File individualCacheDir = StorageUtils.getIndividualCacheDirectory(context);
            try {
                cache = DiskLruCache.open(individualCacheDir, CACHE_VERSION, VALUE_COUNT, Config.DEFAULT_VIDEO_CACHE_SIZE);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return cache;
    }
}
