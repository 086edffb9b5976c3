/*
 * Static settings store over the SharePrefHelper named modogame.settings.pref that holds the
 * logged-in user's JSON and a flag for the new-user guide. init must run before any other method,
 * because all of them use the helper it creates. getLoginUser parses the stored JSON into a
 * UserModel on each call, and logout clears the stored string.
 */
package com.brarebex.modogame.common.utils;

import android.content.Context;

import com.brarebex.android.libs.db.SharePrefHelper;
import com.brarebex.android.libs.log.LogUtil;
import com.brarebex.modogame.model.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingUtils {

    private static final String SHARE_PREFERENCE_NAME = "modogame.settings.pref";

    private static final String LOGIN_USER_INFO = "login_user_info";   //登录用户信息
    private static final String NEED_SHOW_NEW_USER_GUIDE = "need_show_new_user_guide";

    private static SharePrefHelper mLocalHelper;

    private static  Context mContext;

    public static void init(Context context){
        mContext = context.getApplicationContext();
        mLocalHelper = SharePrefHelper.getInstance(mContext, SHARE_PREFERENCE_NAME);
    }


    /**
     * 保存登录用户信息
     *
     * @param jsonData
     *            完整的json字符串
     */
    public static void saveLoginUser(String jsonData) {
        mLocalHelper.setPref(LOGIN_USER_INFO, jsonData);
    }


    /**
     * 获取保存的登录用户信息
     *
     * @return 登录用户，没有或无法解析时为null
     */
    public static UserModel getLoginUser() {
        UserModel user = null;
        String jsonData= getLoginUserString();
        // An empty string means no user is stored; a JSON parse error is swallowed, and both cases
        // return null.
        if(!jsonData.equals("")){
            try{
                JSONObject json = new JSONObject(jsonData);
                user = UserModel.parseUser(json);
            }catch (JSONException e){
            }
        }
        return user;
    }

    public static String getLoginUserString() {
        return mLocalHelper.getPref(LOGIN_USER_INFO, "");
    }


    /**
     * 清除所有保存的个人信息
     */
    public static void userLogout() {
        // Writes the same empty string that getLoginUser treats as no user, so it returns null
        // after this.
        mLocalHelper.setPref(LOGIN_USER_INFO, "");
    }
    /**
     * 设置是否显示新人引导
     *
     * @param needShow
     */
    public static void setNeedShowNewUserGuide(boolean needShow) {
        mLocalHelper.setPref(NEED_SHOW_NEW_USER_GUIDE, needShow);
    }


    /**
     * 是否需要显示新人引导
     *
     * @return
     */
    public static boolean needShowNewUserGuide() {
        LogUtil.d("********",mLocalHelper.toString());
        // Defaults to true, so the guide is shown until setNeedShowNewUserGuide(false) is stored.
        return mLocalHelper.getPref(NEED_SHOW_NEW_USER_GUIDE, true);
    }
}
