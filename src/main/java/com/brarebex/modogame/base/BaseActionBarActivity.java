/*
 * Base activity that places each subclass's layout inside a shared frame with a header bar holding
 * a title, a back button, a top shadow and a slot for extra views on the right. onCreate sets the
 * frame layout, inflates the subclass layout into the content area, adds status bar padding on
 * KitKat and later, binds ButterKnife and wires the back button. It then calls initData,
 * initWidgets and initWidgetsActions in that order. Every setContentView override throws, so
 * getContentViewLayoutId is the only way to supply content. Leaving through the back button or the
 * back key hides the keyboard, finishes the activity and sets its transition animation.
 */
package com.brarebex.modogame.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brarebex.android.libs.device.PhoneUtil;
import com.brarebex.modogame.R;

/**
 * 封装了ActionBar的Activity
 *
 */
public abstract class BaseActionBarActivity extends RootActivity {

    /**
     * Root of the shared layout; its background and top padding apply to both the header and the
     * content.
     */
    private View mRootView;
    private FrameLayout mContent;
    /**
     * Header bar; setToolbarBackgroundColor colors it and setHeaderVisibility shows or hides it.
     */
    private View mHeaderView;

    private ImageButton mBackBtn;
    private TextView mTitleTxt;
    private ImageView mTopShadowImg;
    /**
     * Holds the views added through setActionView on the right of the header.
     */
    private RelativeLayout mRightActionViewContainer;

    /**
     * Inflated once into the content frame in onCreate; it must be a valid layout resource.
     */
    protected abstract @LayoutRes int getContentViewLayoutId();

    /**
     * The three init hooks run once each in onCreate after the views are found and ButterKnife is
     * bound, so subclasses can use their widgets there.
     */
    protected abstract void initData();
    protected abstract void initWidgets();
    protected abstract void initWidgetsActions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through super because this class's own setContentView overrides throw.
        super.setContentView(R.layout.abs_actionbar_activity);

        //init views
        mRootView = findViewById(R.id.root_view);
        mHeaderView = findViewById(R.id.view_header);
        mContent = (FrameLayout) findViewById(R.id.view_content);
        mRightActionViewContainer = (RelativeLayout) findViewById(R.id.right_action_view_container);
        mTitleTxt = (TextView) findViewById(R.id.txt_title);
        mBackBtn = (ImageButton) findViewById(R.id.btn_back);
        mTopShadowImg = (ImageView) findViewById(R.id.img_top_shadow);

        // Inflated with a null parent, so the inflated root's layout_ attributes are not applied
        // and the frame's default params are used.
        mContent.addView(View.inflate(this, getContentViewLayoutId(), null));

        //沉浸式状态栏的处理
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Only the top padding is replaced by the status bar height, which pushes the header
            // below the status bar area; the other paddings are kept.
            int topSpace = PhoneUtil.getStatusBarHeight(getContext());
            mRootView.setPadding(mRootView.getPaddingLeft(), topSpace, mRootView.getPaddingRight(), mRootView.getPaddingBottom());
        }

        // Bound after the subclass layout is added so its views can be injected; unbound in
        // onDestroy.
        ButterKnife.bind(this);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        //init events
        initData();
        initWidgets();
        initWidgetsActions();

    }

    /**
     * 不能在Activity内部调用该方法
     *
     * @param layoutResID
     */
    @Deprecated
    @Override
    public void setContentView(int layoutResID) {
        // super.setContentView in onCreate is the only way the layout is set; any call to these
        // overloads, from a subclass as well, fails at runtime.
        throw new RuntimeException("You should init content view by getContentViewLayoutId()");
    }

    @Deprecated
    @Override
    public void setContentView(View view) {
        throw new RuntimeException("You should init content view by getContentViewLayoutId()");
    }

    @Deprecated
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        throw new RuntimeException("You should init content view by getContentViewLayoutId()");
    }

    protected void setHeaderVisibility(int visibility) {
        // Expects View.VISIBLE, INVISIBLE or GONE; the header is looked up by id on each call.
        findViewById(R.id.view_header).setVisibility(visibility);
    }

    protected void setTopTitle(int strId) {
        mTitleTxt.setText(strId);
    }

    protected void setTopTitle(CharSequence title) {
        mTitleTxt.setText(title);
    }

    protected void setTopTitleColor(int color) {
        mTitleTxt.setTextColor(color);
    }

    /**
     * 设置ActionBar以及content的背景图片
     *
     * @param resId
     */
    protected void setBackground(int resId) {
        mRootView.setBackgroundResource(resId);
    }

    /**
     * 设置ActionBar以及content的背景
     *
     * @param background
     */
    protected void setBackground(Drawable background) {
        // View.setBackground exists from API 16; older devices fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mRootView.setBackground(background);
        } else {
            mRootView.setBackgroundDrawable(background);
        }
    }

    /**
     * 设置ActionBar以及content的背景颜色
     *
     * @param color
     */
    protected void setBackgroundColor(int color) {
        mRootView.setBackgroundColor(color);
    }

    /**
     * 设置ActionBar的颜色
     *
     * @param color
     */
    protected void setToolbarBackgroundColor(int color) {
        mHeaderView.setBackgroundColor(color);
    }

    /**
     * 设置ActionBar阴影的visibility
     */
    protected void setTopShadowVisibility(int visibility) {
        mTopShadowImg.setVisibility(visibility);
    }

    /**
     * ActionBar右边可放置自定义的View
     *
     * @param view
     */
    protected void setActionView(View view) {
        // Any layout params the view already has must be RelativeLayout.LayoutParams, or the cast
        // throws ClassCastException; without params the view gets wrap-content width and
        // match-parent height. Views are only ever added, so repeated calls stack them in the
        // container.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                    .MATCH_PARENT);
        }
        mRightActionViewContainer.addView(view, params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also runs back() so the keyboard is hidden and the transition animation is set.
        back();
    }

    /**
     * A failure while hiding the keyboard is caught and printed, so finish() still runs.
     */
    private void back() {
        try {
            //关闭键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
        // 退出动画
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            // overridePendingTransition exists from API 5, which is the first level above DONUT;
            // the 0 means no exit animation.
            overridePendingTransition(R.anim.comment_finish_acitivity_in, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
