/*
 * Copies five views from an inflated layout into package-visible fields of the game feed fragment,
 * so its code can reach them directly. bind and unbind touch the same five fields, and unbind
 * clears them all. bind must run before the fragment touches any of these fields.
 */
package com.brarebex.modogame.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brarebex.modogame.R;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

public class GameFragment$$ViewBinder<T extends com.brarebex.modogame.fragment.GameFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // Each view is found by id in source with findRequiredView, which fails when the id is absent,
    // then cast to the field's declared type; the quoted field name only labels the error message.
    View view;
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'mRefreshLayout'");
    target.mRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field 'mRefreshLayout'");
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout_emptyView, "field 'mRefreshLayoutEmptyView'");
    target.mRefreshLayoutEmptyView = finder.castView(view, R.id.swipe_refresh_layout_emptyView, "field 'mRefreshLayoutEmptyView'");
    view = finder.findRequiredView(source, R.id.view_pager_game, "field 'verticalViewPager'");
    target.verticalViewPager = finder.castView(view, R.id.view_pager_game, "field 'verticalViewPager'");
    view = finder.findRequiredView(source, R.id.iv_empty_icon, "field 'mEmptyIconIv'");
    target.mEmptyIconIv = finder.castView(view, R.id.iv_empty_icon, "field 'mEmptyIconIv'");
    view = finder.findRequiredView(source, R.id.tv_empty_tips, "field 'mEmptyTipsTv'");
    target.mEmptyTipsTv = finder.castView(view, R.id.tv_empty_tips, "field 'mEmptyTipsTv'");
  }

  @Override
  public void unbind(T target) {
    // Nulling every bound field drops the fragment's references to the views, so any use of them
    // after unbind needs a new bind first.
    target.mRefreshLayout = null;
    target.mRefreshLayoutEmptyView = null;
    target.verticalViewPager = null;
    target.mEmptyIconIv = null;
    target.mEmptyTipsTv = null;
  }
}
