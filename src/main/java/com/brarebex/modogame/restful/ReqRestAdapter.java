/*
 * Builds Retrofit RestAdapter instances whose interceptor adds an Authorization header to every
 * request. When a Context is available, it also appends a fixed set of device, app and locale
 * query parameters. The header and the user id are worked out anew inside intercept, so each
 * request carries whoever is logged in at that moment. Responses are converted by
 * JsonObjectConverter.
 */
package com.brarebex.modogame.restful;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.brarebex.android.libs.app.AppUtil;
import com.brarebex.android.libs.device.PhoneUtil;
import com.brarebex.android.libs.security.MD5Util;
import com.brarebex.modogame.Api;
import com.brarebex.modogame.common.utils.SettingUtils;
import com.brarebex.modogame.model.UserModel;

import java.util.Calendar;
import java.util.Locale;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class ReqRestAdapter {
    private static final String MD5_SIGN = "YOUR_MD5_SIGN_SALT";
    public static RestAdapter getInstance(final Context context) {
        // The system property "modogame.api.endpoint" points the app at another server.
        return getInstance(context, System.getProperty("modogame.api.endpoint", "https://api.videoapp.example"));
    }

    /**
     * Each call builds a new adapter; the interceptor captures the Context and uses it on every
     * request made through that adapter.
     */
    public static RestAdapter getInstance(final Context context, String targetUrl) {
        RestAdapter mAdapter = new RestAdapter.Builder()
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {

                        // A logged-out user is sent as id "0" in both the signature and the
                        // header.
                        UserModel mUserModel = SettingUtils.getLoginUser();
                        String mSid = "0";
                        if(null != mUserModel){
                            mSid = mUserModel.getUserId();
                        }

                        //增加 Authorization
                        long timestamp = (int)(Calendar.getInstance().getTimeInMillis()/1000);
                        // The signature is MD5 over the seconds timestamp, the user id and the
                        // salt, joined with no separators; for timestamp 1000 and user 42 the
                        // input is "100042" followed by the salt.
                        String sign = MD5Util.crypt(timestamp + mSid + MD5_SIGN);
                        // Four colon-separated parts: a fixed prefix, the signature, the same
                        // seconds timestamp and the user id.
                        String auth = "example" + ":" + sign + ":" + timestamp + ":" + mSid;
                        // URL_SAFE swaps + and / for - and _, and NO_WRAP keeps the header value
                        // on one line.
                        String base64encode = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                        request.addHeader("Authorization", base64encode);

                        // 默认参数
                        if(null != context){
                            // Query parameters are added only when the Context is non-null;
                            // without one, a request carries just the Authorization header.
                            request.addQueryParam("openUDID",""+PhoneUtil.getDeviceUUId(context));
                            request.addQueryParam("appVersion", "" + AppUtil.getVersionName(context));
                            request.addQueryParam("appVersionCode", "" + AppUtil.getVersionCode(context));
                            request.addQueryParam("systemVersion", "" + Build.VERSION.SDK_INT);
                            request.addQueryParam("platform", Api.PLATFORM);
                            // This timestamp is in milliseconds, unlike the seconds value inside
                            // the header.
                            request.addQueryParam("timestamp", "" + System.currentTimeMillis());
                            // Empty unless the Context is an Activity.
                            request.addQueryParam("resolution", "" + getScreenResolution(context));
                            request.addQueryParam("lang", Locale.getDefault().getLanguage());
                            request.addQueryParam("cc", Locale.getDefault().getCountry());
                            request.addQueryParam("tz", "" + PhoneUtil.getCurrTimeZone());
                            request.addQueryParam("ua", "ModoAndroid");

                            // Any exception while reading the SIM operator is swallowed, and that
                            // request goes out without the op parameter.
                            try{
                                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                request.addQueryParam("op",telephonyManager.getSimOperator());
                            }catch (Exception e){
                            }
                        }
                    }
                })
                .setConverter(new JsonObjectConverter())
                .setEndpoint(targetUrl)
                .build();

        return mAdapter;
    }

    /**
     * 获取设备屏幕尺寸
     */
    private static String getScreenResolution(Context context) {
        String mResolution = "";
        // Only an Activity gives access to its window's display, so any other Context type yields
        // an empty string; a 1080 by 1920 display gives "1080x1920".
        if (context instanceof Activity) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            mResolution = dm.widthPixels + "x" + dm.heightPixels;
        }

        return mResolution;
    }
}
