/*
 * Presents a game's download channels as up to three tappable images and opens whichever store or
 * link the user picks. The game constructor pulls the game's app store list. initDialog then
 * registers with the event bus, sizes the window, binds views, wires click handlers and hides each
 * image whose store key is absent from that list. A store image first tries a market intent
 * limited to that store's app and falls back to opening the listed URL. The bus registration is
 * undone in cancel.
 */
package com.brarebex.modogame.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarebex.android.libs.intent.IntentUtil;
import com.brarebex.modogame.R;
import com.brarebex.modogame.common.event.BusProvider;
import com.brarebex.modogame.model.AppStoreModel;
import com.brarebex.modogame.model.GameModel;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 选择下载渠道的对话框
 *
 */
public class DownloadDialog extends Dialog {

    private ImageView mWandoujiaImg;
    private ImageView mGooglePlayImg;
    private ImageView mDirectDownloadImg;

    private TextView mTitle;
    private TextView mMessage;
    private View mDialogBox;

    private OnDownloadDialogBackPressListener mOnDownloadDialogBackPressListener;

    private View mSkipBtn;

    private OnDownloadListener onDownloadListener;

    /**
     * Both are filled only by the game constructor. With the canSkip constructor they stay null,
     * so hasAppStore fails for every key and all three images are hidden.
     */
    private GameModel game;
    private List<AppStoreModel> appStoreModelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Balances the register call in initDialog. Back press reaches here through
     * Dialog.onBackPressed, so both paths drop the subscription.
     */
    @Override
    public void cancel() {
        super.cancel();

        BusProvider.getInstance().unregister(this);
    }

    /**
     * game must be non-null: its app store list is read before initDialog, which needs that list
     * to decide which images stay visible.
     */
    public DownloadDialog(Context context, GameModel game, OnDownloadListener onDownloadListener) {
        super(context, R.style.dialog);
        this.game = game;
        this.appStoreModelList = game.getAppstores();
        initDialog(context, false, onDownloadListener);
    }

    public DownloadDialog(Context context, boolean canSkip, OnDownloadListener onDownloadListener) {
        super(context, R.style.dialog);
        initDialog(context, canSkip, onDownloadListener);
    }

    private void initDialog(final Context context, boolean canSkip, OnDownloadListener onDownloadListener) {
        BusProvider.getInstance().register(this);

        this.onDownloadListener = onDownloadListener;

        // The content view must be set before any findViewById below, which would otherwise find
        // nothing.
        setContentView(R.layout.view_download_dialog_view);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Targets 360dp, capped at the screen: at density 3 that is 1080px, so a 720px-wide screen
        // gets MATCH_PARENT instead.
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
        mWandoujiaImg = (ImageView) findViewById(R.id.login_with_qq_img);
        mGooglePlayImg = (ImageView) findViewById(R.id.login_with_sina_img);
        mDirectDownloadImg = (ImageView) findViewById(R.id.login_with_wechat_img);
        mDialogBox = findViewById(R.id.box_dialog);
        mSkipBtn = findViewById(R.id.btn_skip);

        mTitle.setText(R.string.dialog_download_title);
        // Only the game constructor sets game, so the digest message appears only on that path.
        if (game != null) {
            mMessage.setText(game.getDigest());
        }
        // The skip button is only ever made visible here, never hidden, so without canSkip it
        // keeps the layout's own visibility.
        if (canSkip) {
            mSkipBtn.setVisibility(View.VISIBLE);
        }

        // The layout's ids are named after login platforms: the wechat image is the direct
        // download, the qq image Wandoujia and the sina image Google Play.
        mDirectDownloadImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an analytics event tagged with the game title before acting. Each of the
                // three handlers does the same with its own event name.
                MobclickAgent.onEvent(getContext(), "DirectDownload", "AppName-" + game.getTitle());
                directDownload(context, getDownloadUrl("dl_direct"));
            }
        });
        mWandoujiaImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getContext(), "WandoujiaDownload", "AppName-" + game.getTitle());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Targets the store's details page for the game's package and pins the intent to
                // the store app. When no activity resolves it, the dl_wandoujia URL is opened
                // instead.
                intent.setData(Uri.parse("market://details?id=" + game.get_package()));
                intent.setPackage("com.wandoujia.phoenix2");
                if (IntentUtil.isIntentAvailable(getContext(), intent)) {
                    getContext().startActivity(intent);
                } else {
                    directDownload(getContext(), getDownloadUrl("dl_wandoujia"));
                }
            }
        });
        mGooglePlayImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getContext(), "GooglePlayDownload", "AppName-" + game.getTitle());
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + game.get_package()));
                intent.setPackage("com.android.vending");
                if (IntentUtil.isIntentAvailable(getContext(), intent)) {
                    // Starts from the constructor's context rather than getContext(), unlike the
                    // Wandoujia branch.
                    context.startActivity(intent);
                } else {
                    directDownload(getContext(), getDownloadUrl("dl_googleplay"));
                }
            }
        });
        // Runs after the listeners are set. An image whose key has no entry is removed from layout
        // entirely, so that channel cannot be picked.
        if (!hasAppStore("dl_direct")) {
            mDirectDownloadImg.setVisibility(View.GONE);
        }
        if (!hasAppStore("dl_wandoujia")) {
            mWandoujiaImg.setVisibility(View.GONE);
        }
        if (!hasAppStore("dl_googleplay")) {
            mGooglePlayImg.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    public void setTitle(String text) {
        // Null or empty text hides the title and removes its space; any other text shows it again.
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
     * Linear scan that returns the first entry whose key equals the given one exactly,
     * case-sensitive. No list or no match yields an empty string.
     */
    private String getDownloadUrl(String appstore) {

        if (appStoreModelList != null) {
            for (AppStoreModel appStoreModel : appStoreModelList) {
                if (appStoreModel.getAppstore().equals(appstore)) {
                    return appStoreModel.getUri().toString();
                }
            }
        }
        return "";
    }

    /**
     * Uses the same exact-match rule as getDownloadUrl, so a visible image always has a URL entry
     * to fall back on.
     */
    private boolean hasAppStore(String appstore) {

        if (appStoreModelList != null) {
            for (AppStoreModel appStoreModel : appStoreModelList) {
                if (appStoreModel.getAppstore().equals(appstore)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Fires a plain view intent for the URL with no target package, so the system picks the
     * handler.
     */
    private void directDownload(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        context.startActivity(intent);
    }

    /**
     * These setters replace the click handlers installed by initDialog, discarding the built-in
     * analytics and store logic for that image.
     */
    public void setOnWandoujiaImgClickListener(View.OnClickListener listener) {
        mWandoujiaImg.setOnClickListener(listener);
    }

    public void setOnDirectDownloadImgClickListener(View.OnClickListener listener) {
        mDirectDownloadImg.setOnClickListener(listener);
    }

    public void setOnGooglePlayImgClickListener(View.OnClickListener listener) {
        mGooglePlayImg.setOnClickListener(listener);
    }

    public void setSkipClickListener(View.OnClickListener listener) {
        mSkipBtn.setOnClickListener(listener);
    }

    public void setOnDownloadDialogBackPressListener(OnDownloadDialogBackPressListener onDownloadDialogBackPressListener) {
        mOnDownloadDialogBackPressListener = onDownloadDialogBackPressListener;
    }

    /**
     * Runs the default back handling first, which cancels the dialog when it is cancelable and so
     * unregisters it from the bus. The listener is notified afterwards.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mOnDownloadDialogBackPressListener != null) {
            mOnDownloadDialogBackPressListener.onBackPressed();
        }
    }

    public interface OnDownloadDialogBackPressListener {
        public void onBackPressed();
    }

    public interface OnDownloadListener {

        public void onDownloadSucc();

        public void onDownloadCancel();

    }

}
