/*
 * Binds each view field of a GameDailyAdapter.ViewHolder to the child view with the matching
 * resource id inside a given source, and clears those fields again on unbind. Binding runs when
 * ButterKnife.bind is called from the holder constructor. Unbind sets every field that bind filled
 * back to null, so the holder stops referencing its views.
 */
package com.brarebex.modogame.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.brarebex.modogame.R;

public class GameDailyAdapter$ViewHolder$$ViewBinder<T extends GameDailyAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field is filled in two steps. findRequiredView looks up the id under source and fails
   * with the quoted field description if the view is absent. castView then converts the view to
   * the field's declared type and again names the field if that fails.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.VideoCover, "field 'mVideoCover'");
    target.mVideoCover = finder.castView(view, R.id.VideoCover, "field 'mVideoCover'");
    view = finder.findRequiredView(source, R.id.txt_video, "field 'mVideoTv'");
    target.mVideoTv = finder.castView(view, R.id.txt_video, "field 'mVideoTv'");
    view = finder.findRequiredView(source, R.id.iv_video_play, "field 'mVideoPlayIv'");
    target.mVideoPlayIv = finder.castView(view, R.id.iv_video_play, "field 'mVideoPlayIv'");
    view = finder.findRequiredView(source, R.id.pb_wait, "field 'mWaitPb'");
    target.mWaitPb = finder.castView(view, R.id.pb_wait, "field 'mWaitPb'");
    view = finder.findRequiredView(source, R.id.AppTitle, "field 'mTitleTv'");
    target.mTitleTv = finder.castView(view, R.id.AppTitle, "field 'mTitleTv'");
    view = finder.findRequiredView(source, R.id.AppSubTitle, "field 'mSubTitleTv'");
    target.mSubTitleTv = finder.castView(view, R.id.AppSubTitle, "field 'mSubTitleTv'");
    view = finder.findRequiredView(source, R.id.AppTags, "field 'mTagsTv'");
    target.mTagsTv = finder.castView(view, R.id.AppTags, "field 'mTagsTv'");
    view = finder.findRequiredView(source, R.id.AppIcon, "field 'mIcon'");
    target.mIcon = finder.castView(view, R.id.AppIcon, "field 'mIcon'");
    view = finder.findRequiredView(source, R.id.imgbtnUpvote, "field 'mUpVoteBtn'");
    target.mUpVoteBtn = finder.castView(view, R.id.imgbtnUpvote, "field 'mUpVoteBtn'");
    view = finder.findRequiredView(source, R.id.imgbtnMore, "field 'mMoreBtn'");
    target.mMoreBtn = finder.castView(view, R.id.imgbtnMore, "field 'mMoreBtn'");
    view = finder.findRequiredView(source, R.id.txtUpVote, "field 'mUpVoteTv'");
    target.mUpVoteTv = finder.castView(view, R.id.txtUpVote, "field 'mUpVoteTv'");
  }

  /**
   * Nulls the same eleven fields that bind assigns; view, model, position and downloadListener are
   * left as they are.
   */
  @Override public void unbind(T target) {
    target.mVideoCover = null;
    target.mVideoTv = null;
    target.mVideoPlayIv = null;
    target.mWaitPb = null;
    target.mTitleTv = null;
    target.mSubTitleTv = null;
    target.mTagsTv = null;
    target.mIcon = null;
    target.mUpVoteBtn = null;
    target.mMoreBtn = null;
    target.mUpVoteTv = null;
  }
}
