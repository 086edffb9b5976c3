/*
 * Static wrapper over the SharePrefHelper named modo.cache.pref that stores the latest video list
 * as one JSON string. init must run first, because set and get use the helper it creates; isInited
 * only reports whether init has set the context.
 */
package com.brarebex.modogame.common.utils;

import android.content.Context;

import com.brarebex.android.libs.db.SharePrefHelper;

/**
 *
 * Description: 本地数据缓存
 *
 */
public class LocalDataCacheUtils {
    private static final String SHARE_PREFERENCE_NAME = "modo.cache.pref";

    private static final String NEW_VIDEOS_DATA = "new_videos_data";   //最新的视频数据

    private static SharePrefHelper mLocalHelper;

    private static  Context mContext;

    public static void init(Context context){
        mContext = context.getApplicationContext();
        mLocalHelper = SharePrefHelper.getInstance(mContext, SHARE_PREFERENCE_NAME);
    }

    public static boolean isInited(){
        return mContext != null;
    }

    /**
     * 设置最新视频的数据
     *
     * @param jsonStr
     *            完整的json字符串
     */
    public static void setNewVideosData(String jsonStr) {
         mLocalHelper.setPref(NEW_VIDEOS_DATA, jsonStr);
    }


    /**
     * 获取最新视频的数据
     *
     * @return 完整的json字符串
     */
    public static String getNewVideosData() {
        // Returns an empty string when nothing has been stored yet.
        return mLocalHelper.getPref(NEW_VIDEOS_DATA, "");
    }
}
