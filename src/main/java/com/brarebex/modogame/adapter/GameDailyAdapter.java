/*
 * Supplies ViewPager pages, one per GameModel, each showing a cover, icon, title, tags, vote count
 * and an inline video. instantiateItem inflates a page, fills it from the model and wires click
 * and player-state listeners; destroyItem resets view transforms and detaches the page. Playback
 * starts from the play button: a file found in the disk cache is played directly, otherwise a
 * download is started or joined, and its listener plays the file on success. mLastViewHolder
 * records the page last used, so switching pages or calling stopPlayVideo pauses that page's video
 * or stops it and cancels its download. canPlayVideo decides whether a ready file actually starts.
 */
package com.brarebex.modogame.adapter;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brarebex.android.libs.device.PhoneUtil;
import com.brarebex.android.libs.log.LogUtil;
import com.brarebex.android.libs.network.NetWorkHelper;
import com.brarebex.android.libs.ui.ToastUtils;
import com.brarebex.modogame.R;
import com.brarebex.modogame.common.cache.DiskLruCache;
import com.brarebex.modogame.common.cache.DiskLruCacheUtils;
import com.brarebex.modogame.common.db.VideoDBUtils;
import com.brarebex.modogame.common.utils.DownloadUtils;
import com.brarebex.modogame.model.GameModel;
import com.brarebex.modogame.ui.AlphaTextView;
import com.brarebex.modogame.ui.MDTextureView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GameDailyAdapter extends PagerAdapter {

    private List<GameModel> mGameModels;
    private Context mContext;
    /**
     * Video cache in which the play handler looks up an already downloaded file, keyed by game id.
     */
    private DiskLruCache mDiskLruCache = null;
    private LayoutInflater inflater;
    /**
     * When false, a cached or freshly downloaded file is not played: the play handler stops the
     * view instead, and the download success callback only restores the play button.
     */
    private boolean canPlayVideo = true;
    private List<ViewHolder> mViewHolders = new ArrayList<>();

    /**
     * Holder of the page whose icon, upvote, more or play button was clicked last. The play
     * handler pauses and detaches this page's video when another game is played, and stopPlayVideo
     * acts on it.
     */
    private ViewHolder mLastViewHolder;
    private OnItemClickListener mItemClickListener = null;

    /**
     * Views of one page, plus the model and position it currently shows and the download listener
     * for its video. The holder itself is the object the pager receives from instantiateItem.
     */
    public static class ViewHolder {
        @Bind(R.id.VideoCover) SimpleDraweeView mVideoCover;
        @Bind(R.id.txt_video) MDTextureView mVideoTv;
        @Bind(R.id.iv_video_play) ImageView mVideoPlayIv;
        @Bind(R.id.pb_wait) ProgressBar mWaitPb;
        @Bind(R.id.AppTitle) AlphaTextView mTitleTv;
        @Bind(R.id.AppSubTitle) AlphaTextView mSubTitleTv;
        @Bind(R.id.AppTags) AlphaTextView mTagsTv;
        @Bind(R.id.AppIcon) SimpleDraweeView mIcon;
        @Bind(R.id.imgbtnUpvote) public ImageButton mUpVoteBtn;
        @Bind(R.id.imgbtnMore) ImageButton mMoreBtn;
        @Bind(R.id.txtUpVote) public AlphaTextView mUpVoteTv;

        public View view;

        int position = 0;
        public GameModel model;
        /**
         * Created at most once per holder and then kept, so the same instance can be checked with
         * isListening and later removed with stopListening.
         */
        DownloadUtils.DownloadListener downloadListener;

        /**
         * ButterKnife.bind fills the annotated fields from itemView, so itemView must be the
         * inflated page layout that contains all eleven ids.
         */
        public ViewHolder(View itemView) {
            view = itemView;
            ButterKnife.bind(this, itemView);
        }
    }

    public GameDailyAdapter(Context ctx, List<GameModel> gameModels) {
        mContext = ctx;
        mGameModels = gameModels;
        inflater = LayoutInflater.from(ctx);
        mDiskLruCache = DiskLruCacheUtils.getVideoCache(ctx);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ViewHolder holder;
        if (mViewHolders.size() > 0) {
            holder = mViewHolders.get(0);
            mViewHolders.remove(0);
        } else {
            final View view = inflater.inflate(R.layout.fragment_game_item, container, false);
            // From KitKat on, the top title bar gets its top padding set to the status bar height
            // plus the medium margin, e.g. a 24 px status bar and a 16 px margin give 40 px. The
            // right toolbar gets the same top value, the top bar's left padding, a medium right
            // margin, and the top bar's bottom padding plus the margin.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int marginMedium = mContext.getResources().getDimensionPixelOffset(R.dimen.item_margin_medium);
                int marginTop = PhoneUtil.getStatusBarHeight(mContext);
                RelativeLayout topTitleBar = ((RelativeLayout) view.findViewById(R.id.topTitleBar));
                RelativeLayout rightToolBar = ((RelativeLayout) view.findViewById(R.id.rightToolBar));
                topTitleBar.setPadding(topTitleBar.getPaddingLeft(), marginTop + marginMedium,
                        topTitleBar.getPaddingRight(), topTitleBar.getPaddingBottom());
                rightToolBar.setPadding(topTitleBar.getPaddingLeft(), marginTop + marginMedium, marginMedium,
                        topTitleBar.getPaddingBottom() + marginMedium);
            }
            holder = new ViewHolder(view);
        }

        // Sets the idle look before data is bound: spinner hidden, play button shown, and the
        // video surface fully transparent so the cover image shows through.
        holder.mWaitPb.setVisibility(View.GONE);
        holder.mVideoPlayIv.setVisibility(View.VISIBLE);
        holder.mVideoTv.setAlpha(0f);

        final GameModel model = mGameModels.get(position);
        holder.model = model;
        holder.position = position;
        holder.mVideoTv.setRotate(model.isRotate());
        holder.mVideoCover.setImageURI(model.getCoverUri());
        holder.mTitleTv.setText(model.getTitle());
        holder.mSubTitleTv.setText(model.getSub_title());
        holder.mIcon.setImageURI(model.getIconUri());

        Animation iconRotation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_around_center_point);
        holder.mIcon.startAnimation(iconRotation);

        holder.mTagsTv.setText(model.getTags());
        // A vote count of zero or less shows an empty label rather than "0".
        if(model.getUptimes() > 0) {
            holder.mUpVoteTv.setText(model.getUptimes()+"");
        } else {
            holder.mUpVoteTv.setText("");
        }

        holder.mUpVoteBtn.setImageResource(model.isVoted()
                ? R.drawable.upvoted_icon : R.drawable.upvote_icon);

        // One listener is shared by the icon, upvote and more buttons. It records this holder as
        // the last one and forwards the clicked view, the model and the position; the receiver
        // tells the buttons apart by v.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLastViewHolder = holder;
                if(mItemClickListener != null) {
                    mItemClickListener.onItemClick(v, model, position);
                }
            }
        };
        holder.mIcon.setOnClickListener(listener);
        holder.mUpVoteBtn.setOnClickListener(listener);
        holder.mMoreBtn.setOnClickListener(listener);

        holder.mVideoPlayIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(mContext, "VideoPlay", "AppName-" + model.getTitle());

                // stop last
                if(mLastViewHolder != null
                        && !mLastViewHolder.model.getGameId().equals(holder.model.getGameId())) {
                    mLastViewHolder.mVideoTv.pause();
                    if(DownloadUtils.isDownloading(mLastViewHolder.model.getVideoUrl())) {
                        DownloadUtils.cancelDownload(mLastViewHolder.model.getVideoUrl());
                    }
                    if(DownloadUtils.isListening(mLastViewHolder.model.getVideoUrl(), mLastViewHolder.downloadListener)) {
                        DownloadUtils.stopListening(mLastViewHolder.model.getVideoUrl(), mLastViewHolder.downloadListener);
                    }
                }
                mLastViewHolder = holder;

                // Only an idle or completed video starts loading. A paused video resumes in the
                // else branch, and playing or preparing states are ignored.
                if (holder.mVideoTv.getState() == MDTextureView.MediaState.STATE_IDLE
                        || holder.mVideoTv.getState() == MDTextureView.MediaState.STATE_COMPLETED) {
                    holder.mWaitPb.setVisibility(View.VISIBLE);
                    holder.mVideoPlayIv.setVisibility(View.GONE);
                    holder.mVideoTv.setAlpha(0f);

                    // download video
                    File file = null;
                    try {
                        file = mDiskLruCache.getFile(model.getGameId());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (file != null && file.exists()) {
                        // With playback disabled, the view is stopped instead of being given the
                        // cached file's path.
                        if (!canPlayVideo) {
                            holder.mVideoTv.stop();
                        } else {
                            holder.mVideoTv.setVideoPath(file.getPath());
                        }
                    } else if(!NetWorkHelper.isNetworkAvailable(mContext)) {
                        ToastUtils.showToast(mContext, R.string.network_not_available);
                        holder.mVideoTv.stop();
                    } else if(DownloadUtils.isDownloading(model.getVideoUrl())) {
                        // 添加监听器
                        if(holder.downloadListener == null) {
                            holder.downloadListener = makeDownloadListener(holder);
                        }
                        if(!DownloadUtils.isListening(model.getVideoUrl(), holder.downloadListener)) {
                            DownloadUtils.startListening(model.getVideoUrl(), holder.downloadListener);
                        }
                    } else {
                        if(holder.downloadListener == null) {
                            holder.downloadListener = makeDownloadListener(holder);
                        }
                        DownloadUtils.startDownloadVideo(mContext, model, holder.downloadListener);
                    }

                } else if (holder.mVideoTv.getState() == MDTextureView.MediaState.STATE_PAUSE) {
                    holder.mVideoTv.start();
                }
            }
        });

        // The visible spinner is checked before the player state. While a download runs, the state
        // is still idle, and without this order a tap would reach the idle branch and re-enter the
        // play handler instead of cancelling.
        holder.mVideoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MDTextureView textureView = holder.mVideoTv;
                if (holder.mWaitPb.getVisibility() == View.VISIBLE) {
                    textureView.stop();
                    if(DownloadUtils.isDownloading(model.getVideoUrl())) {
                        DownloadUtils.cancelDownload(model.getVideoUrl());
                    }
                    // The listener is detached only if the last holder shows this same game,
                    // because that holder's listener is the one registered for this URL.
                    if(mLastViewHolder != null && mLastViewHolder.downloadListener != null
                            && mLastViewHolder.model != null && mLastViewHolder.model.getGameId().equals(model.getGameId())
                            && DownloadUtils.isListening(model.getVideoUrl(), mLastViewHolder.downloadListener)){
                        DownloadUtils.stopListening(model.getVideoUrl(), mLastViewHolder.downloadListener);
                    }
                    mLastViewHolder = null;
                } else if (textureView.getState() == MDTextureView.MediaState.STATE_PLAYING) {
                    textureView.pause();

                    // if paused, hide wait progress bar and show play button
                    holder.mWaitPb.setVisibility(View.GONE);
                    holder.mVideoPlayIv.setVisibility(View.VISIBLE);
                    // Alpha 1 keeps the paused frame visible under the play button, unlike onStop,
                    // which hides the surface to reveal the cover.
                    holder.mVideoTv.setAlpha(1f);
                } else if (textureView.getState() == MDTextureView.MediaState.STATE_PREPARING) {
                    textureView.stop();
                } else if (textureView.getState() == MDTextureView.MediaState.STATE_PAUSE) {
                    textureView.start();
                } else if(textureView.getState() == MDTextureView.MediaState.STATE_COMPLETED
                        || textureView.getState() == MDTextureView.MediaState.STATE_IDLE){
                    // Idle or completed video reuses the play button's handler, so a tap on the
                    // surface follows the same cache, network and download path.
                    holder.mVideoPlayIv.performClick();
                }
            }
        });

        // Player state drives the overlay: onPlaying reveals the surface and hides the spinner and
        // play button; onStop hides the surface and shows the play button over the cover.
        holder.mVideoTv.setOnStateChangeListener(new MDTextureView.OnStateChangeListener() {
            @Override
            public void onPlaying() {
                // if playing, hide wait progress bar and cover view
                holder.mVideoTv.setAlpha(1f);
                holder.mWaitPb.setVisibility(View.GONE);
                holder.mVideoPlayIv.setVisibility(View.GONE);
            }

            @Override
            public void onStop() {
                // make sure ProgressBar gone, and cover view show
                holder.mWaitPb.setVisibility(View.GONE);
                holder.mVideoTv.setAlpha(0f);
                holder.mVideoPlayIv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // A destroyed surface cannot show frames, so a playing video is stopped rather
                // than left running.
                if (holder.mVideoTv.isPlaying()) {
                    holder.mVideoTv.stop();
                }
            }
        });

        container.addView(holder.view);

        // The holder, not its view, is returned as the page key; isViewFromObject maps a view back
        // to it by comparing with holder.view.
        return holder;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(((ViewHolder) object).view);
    }

    @Override
    public int getCount() {
        // A null model list counts as zero pages.
        return mGameModels != null ? mGameModels.size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewHolder viewHolder = (ViewHolder) object;

        // Restores alpha, scale and Y translation to their defaults before detaching, so a
        // transform applied to the page while it was on screen does not remain on its view.
        viewHolder.view.setAlpha(1.0f);
        viewHolder.view.setScaleY(1.0f);
        viewHolder.view.setScaleX(1.0f);
        viewHolder.view.setTranslationY(0f);

        container.removeView(viewHolder.view);
    }

    /**
     * Builds the per-holder download callback. Every outcome hides the spinner. On success, the
     * file is played only if it is non-null, playback is allowed and the texture surface is
     * available; in all other cases the play button is shown so the user can tap again.
     */
    private DownloadUtils.DownloadListener makeDownloadListener(final ViewHolder holder) {
        return new DownloadUtils.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // Progress is only logged; the page shows the spinner, not a percentage.
                LogUtil.d(""+progress);
            }

            @Override
            public void onSuccess(File file) {
                // 只有在文件存在而且videoTextureView存在时才开始播放
                if(file != null && canPlayVideo) {
                    if(holder.mVideoTv.isAvailable()) {
                        holder.mWaitPb.setVisibility(View.GONE);
                        holder.mVideoPlayIv.setVisibility(View.GONE);
                        holder.mVideoTv.setVideoPath(file.getPath());
                    } else {
                        holder.mWaitPb.setVisibility(View.GONE);
                        holder.mVideoPlayIv.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.mWaitPb.setVisibility(View.GONE);
                    holder.mVideoPlayIv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(@Nullable Throwable error) {
                // Any failure shows the network-unavailable message, whatever the cause was.
                ToastUtils.showToast(mContext, R.string.network_not_available);

                holder.mWaitPb.setVisibility(View.GONE);
                holder.mVideoPlayIv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() {
                holder.mWaitPb.setVisibility(View.GONE);
                holder.mVideoPlayIv.setVisibility(View.VISIBLE);
            }
        };
    }

    // 停止当前正在播放的视频
    public void stopPlayVideo(){
        // Stops the last page's video only if it is playing, then cancels its download and
        // detaches its listener. mLastViewHolder itself stays set, so a later play tap on another
        // game will still try to pause it.
        if(mLastViewHolder != null) {
            if (mLastViewHolder.mVideoTv.isPlaying()) {
                mLastViewHolder.mVideoTv.stop();
            }
            if(mLastViewHolder.model != null) {
                if(DownloadUtils.isDownloading(mLastViewHolder.model.getVideoUrl())) {
                    DownloadUtils.cancelDownload(mLastViewHolder.model.getVideoUrl());
                }
                if(DownloadUtils.isListening(mLastViewHolder.model.getVideoUrl(), mLastViewHolder.downloadListener)) {
                    DownloadUtils.stopListening(mLastViewHolder.model.getVideoUrl(), mLastViewHolder.downloadListener);
                }
            }
        }
    }

    /**
     * Exposes the holder last clicked so a caller can update its vote button and label.
     */
    public ViewHolder getLastViewHolder() {
        return mLastViewHolder;
    }

    /**
     * Takes effect on the next play tap or download completion; a video that is already playing is
     * not stopped.
     */
    public void setCanPlayVideo(boolean canPlayVideo) {
        this.canPlayVideo = canPlayVideo;
    }

    /**
     * The new list is passed to VideoDBUtils.updateVideoVoteStatus before the pager is notified,
     * so pages bound afterwards read whatever vote state that call sets on the models.
     */
    public void setGameModels(List<GameModel> games){
        mGameModels = games;

        // update vote status
        VideoDBUtils.getInstance(mContext).updateVideoVoteStatus(games);

        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mItemClickListener = l;
    }

    /**
     * Receives clicks on the icon, upvote and more buttons. The position is the page index
     * captured when the page was instantiated.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, GameModel model, int position);
    }
}
