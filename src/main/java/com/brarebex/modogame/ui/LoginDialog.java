/*
 * Offers social login choices and, for Sina Weibo, runs ShareSDK authorization followed by a
 * signup request to the app's server. Clicks land in onClick, which hands the Weibo platform to
 * authorize. ShareSDK results are posted through mHandler back to the thread that built the
 * dialog, and a completed authorization passes the platform's user id, token and expiry to
 * signupUser. The ShareSDK callbacks and the Retrofit callback all report to the same optional
 * OnLoginListener. The dialog stays registered on the event bus from construction until cancel.
 */
package com.brarebex.modogame.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.brarebex.android.libs.log.LogUtil;
import com.brarebex.android.libs.ui.ToastUtils;
import com.brarebex.modogame.R;
import com.brarebex.modogame.common.event.BusProvider;
import com.brarebex.modogame.common.event.LoginEvent;
import com.brarebex.modogame.common.utils.SettingUtils;
import com.brarebex.modogame.model.GameModel;
import com.brarebex.modogame.model.UserModel;
import com.brarebex.modogame.restful.ReqRestAdapter;
import com.brarebex.modogame.restful.RestfulRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 共享登录的对话框
 *
 */
public class LoginDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private ImageView mLoginQQImg;
    private ImageView mLoginSinaImg;
    private ImageView mLoginEmailImg;

    private TextView mTitle;
    private TextView mMessage;
    private View mDialogBox;
    private View mProgressBar;

    private OnLoginDialogBackPressListener mOnLoginDialogBackPressListener;

    /**
     * Bound to the Looper of the thread that constructs the dialog, so construction must happen on
     * a thread that has one. Authorization results are posted through it before they touch views.
     */
    private Handler mHandler;

    private OnLoginListener onLoginListener;
    /**
     * Assigned after initDialog returns. It is read only in onClick and in the signup success
     * callback, which both run after construction.
     */
    private GameModel model;

    /**
     * Retrofit service proxy created once per dialog; signupUser issues its only request.
     */
    private RestfulRequest mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void cancel() {
        super.cancel();

        BusProvider.getInstance().unregister(this);
    }

    /**
     * initDialog runs before model is set, so nothing inside it may read model.
     */
    public LoginDialog(Context context, GameModel model, OnLoginListener onLoginListener) {
        super(context, R.style.dialog);
        initDialog(context, onLoginListener);
        this.model = model;
    }

    private void initDialog(Context context, OnLoginListener onLoginListener) {

        // Initialises ShareSDK before onClick asks it for the Weibo platform.
        ShareSDK.initSDK(context);
        this.context = context;
        this.mHandler = new Handler();
        this.mRequest = ReqRestAdapter.getInstance(context).create(RestfulRequest.class);

        this.onLoginListener = onLoginListener;

        setContentView(R.layout.view_login_dialog_view);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Aims for 360dp wide and falls back to full width on narrower screens: at density 2 that
        // is 720px, so a 640px-wide screen gets MATCH_PARENT.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360, dm);

        if (width > dm.widthPixels) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            params.width = (int) width;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = .5f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        mTitle = (TextView) findViewById(R.id.txt_title);
        mMessage = (TextView) findViewById(R.id.txt_msg);
        mLoginQQImg = (ImageView) findViewById(R.id.login_with_qq_img);
        mLoginSinaImg = (ImageView) findViewById(R.id.login_with_sina_img);
        mLoginEmailImg = (ImageView) findViewById(R.id.login_with_email_img);
        mDialogBox = findViewById(R.id.box_dialog);
        mProgressBar = findViewById(R.id.progress_bar);

        // All three images route to onClick until a setter below replaces a listener.
        mLoginQQImg.setOnClickListener(this);
        mLoginSinaImg.setOnClickListener(this);
        mLoginEmailImg.setOnClickListener(this);

        // Paired with the unregister in cancel; dismiss() does not go through cancel.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onClick(View v) {
        // Only the Weibo image starts authorization. QQ shows a disabled notice, and email records
        // an analytics event and nothing else. model must be non-null here, since every branch
        // reads its title.
        switch (v.getId()) {
            case R.id.login_with_sina_img:
                MobclickAgent.onEvent(getContext(), "WeiboLogin", "AppName-" + model.getTitle());
                Platform platform = ShareSDK.getPlatform(context, SinaWeibo.NAME);
                authorize(platform, onLoginListener);
                break;
            case R.id.login_with_qq_img:
                MobclickAgent.onEvent(getContext(), "QQLogin", "AppName-" + model.getTitle());
                ToastUtils.showToast(getContext(), R.string.qq_login_disabled_tips);
                break;
            case R.id.login_with_email_img:
                MobclickAgent.onEvent(getContext(), "EmailLogin", "AppName-" + model.getTitle());
                break;
        }
    }

    /**
     * 授权
     */
    private void authorize(Platform platform, final OnLoginListener onLoginListener) {
        // Shows the progress view, then sets the listener before calling authorize so no result
        // can arrive without a handler.
        showLoading();
        platform.SSOSetting(false);
        platform.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onComplete(final Platform platform, int action, HashMap<String, Object> stringObjectHashMap) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Defaults to Weibo and is overwritten only on a name match, so an unknown
                        // platform is still sent as Weibo.
                        SNSPlatform snsPlatform = SNSPlatform.Weibo;
                        if (SinaWeibo.NAME.equals(platform.getName())) {
                            snsPlatform = SNSPlatform.Weibo;
                        } else if (QQ.NAME.equals(platform.getName())) {
                            snsPlatform = SNSPlatform.QQ;
                        }
                        LogUtil.d(snsPlatform + "," + platform.getDb().getUserId() + ", "
                                + platform.getDb().getExpiresTime());
                        /**
                         * 获得授权后，签发登录的请求
                         */
                        signupUser(snsPlatform, platform.getDb().getUserId(), platform.getDb().getToken(), platform.getDb().getExpiresTime(), onLoginListener);
                        // signupUser only starts the request. The loading view hides and the
                        // dialog dismisses right away, before the server answers; LoginEvent
                        // follows once the reply is stored as the login user.
                        hideLoading();
                        dismiss();
                    }
                });
            }

            @Override
            public void onError(Platform platform, int action, final Throwable throwable) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Errors hide the progress view, show a failure toast and report
                        // onLoginError. The dialog stays open for another try.
                        LogUtil.d("onError：" + throwable.getMessage());
                        hideLoading();
                        ToastUtils.showToast(context, R.string.login_fail);
                        if (onLoginListener != null) {
                            onLoginListener.onLoginError();
                        }
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int action) {
                // Unlike onComplete and onError, this runs directly on the callback thread without
                // posting to mHandler.
                LogUtil.e("cancel", "cancel");
                hideLoading();
                if (onLoginListener != null) {
                    onLoginListener.onLoginCancel();
                }
            }

        });

        platform.authorize();
    }

    /**
     * Sends the platform name, user id, token and expiry time to the server. When the reply parses
     * as a user, the raw JSON is stored as the logged-in user and LoginEvent is posted.
     */
    private void signupUser(SNSPlatform snsType, String uid, String accessToken, long expires, final OnLoginListener onLoginListener) {
        // call to signup
        mRequest.signup(snsType.name(), uid, accessToken, expires, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject jsonObject, Response response) {
                // parseUser decides success. A non-null result triggers saving, onLoginSucc and
                // the event in that order, so listeners run before bus subscribers.
                UserModel userModel = UserModel.parseUser(jsonObject);
                // A reply that does not parse to a user saves nothing and counts as an error.
                if (userModel != null) {
                    SettingUtils.saveLoginUser(jsonObject.toString());
                    if (onLoginListener != null) {
                        onLoginListener.onLoginSucc();
                    }
                    // The event carries the game model passed to the constructor, not the parsed
                    // user.
                    BusProvider.getInstance().post(new LoginEvent(model));
                } else if (onLoginListener != null) {
                    onLoginListener.onLoginError();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Request failures log the message, hide the progress view and report
                // onLoginError.
                hideLoading();
                LogUtil.e("/" + error.getMessage());
                if (onLoginListener != null) {
                    onLoginListener.onLoginError();
                }
            }
        });
    }

    /**
     * Null-checked because findViewById returns null when the layout has no progress_bar id.
     */
    private void showLoading() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    public void setTitle(String text) {
        // Null or empty text collapses the title view; anything else makes it visible again.
        mTitle.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        mTitle.setText(text);
    }

    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    public void setMessage(String text) {
        mMessage.setText(text);
    }

    /**
     * These setters swap out onClick for that image, bypassing its analytics event and any
     * authorization.
     */
    public void setOnLoginQQImgClickListener(View.OnClickListener listener) {
        mLoginQQImg.setOnClickListener(listener);
    }

    public void setOnLoginSinaImgClickListener(View.OnClickListener listener) {
        mLoginSinaImg.setOnClickListener(listener);
    }

    public void setOnLoginDialogBackPressListener(OnLoginDialogBackPressListener onLoginDialogBackPressListener) {
        mOnLoginDialogBackPressListener = onLoginDialogBackPressListener;
    }

    @Override
    public void onBackPressed() {
        // Default handling runs first, cancelling the dialog when it is cancelable and thereby
        // leaving the bus, before the listener hears of it.
        super.onBackPressed();
        if (mOnLoginDialogBackPressListener != null) {
            mOnLoginDialogBackPressListener.onBackPressed();
        }
    }

    public interface OnLoginDialogBackPressListener {
        public void onBackPressed();
    }

    /**
     * onLoginSucc follows a parsed signup reply, and onLoginCancel follows a ShareSDK cancel.
     * onLoginError follows a ShareSDK error, an unparsable reply or a failed request. Every call
     * site checks for a null listener.
     */
    public interface OnLoginListener {

        public void onLoginSucc();

        public void onLoginCancel();

        public void onLoginError();

    }

    /**
     * name() is sent to the server verbatim as the platform, e.g. "Weibo". Email is never chosen
     * by authorize.
     */
    private enum SNSPlatform {

        Weibo, QQ, Email

    }

}
