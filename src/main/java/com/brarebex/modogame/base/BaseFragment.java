/*
 * Is a template for fragments: a subclass supplies a layout and three init hooks, and the base
 * runs them on the inflated view. ButterKnife bindings are in place before any hook runs and are
 * released when the view is destroyed. getHandler gives subclasses a main-thread Handler.
 */
package com.brarebex.modogame.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

/**
 * Inflates getContentViewLayoutId(), binds its views, then runs initData, initViews and
 * initActions in that order.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Bound to the main looper, so posts from any thread run on the UI thread. It is created with
     * the fragment and so outlives each view.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected abstract @LayoutRes int getContentViewLayoutId();

    protected abstract void initData();

    protected abstract void initViews(View contentView, Bundle savedInstanceState);

    protected abstract void initActions(View contentView);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View contentView = inflater.inflate(getContentViewLayoutId(), container, false);
        // Binding first means the injected view fields are already set when initData and initViews
        // use them.
        ButterKnife.bind(this, contentView);
        initData();
        initViews(contentView, savedInstanceState);
        initActions(contentView);
        return contentView;
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the bound view references once the view is gone, since the fragment object can
        // outlive its view.
        ButterKnife.unbind(this);
    }
}
