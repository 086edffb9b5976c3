package com.brarebex.modogame.common.cache;

import android.content.Context;

import java.io.File;

public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * The folder cacheDir under the app's cache folder, made when missing.
     */
    public static File getOwnCacheDirectory(Context context, String cacheDir) {
        File dir = new File(getIndividualCacheDirectory(context), cacheDir);
        if (!dir.exists() && !dir.mkdirs()) {
            return getIndividualCacheDirectory(context);
        }
        return dir;
    }

    /**
     * The app's own cache folder.
     */
    public static File getIndividualCacheDirectory(Context context) {
        return context.getCacheDir();
    }
}
