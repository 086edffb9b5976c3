/*
 * Shows a vertically paged feed of game entries loaded page by page from a REST endpoint, with
 * pull-to-refresh, an empty-state view and per-item download, share and up-vote actions. initData
 * builds the executor, request proxy and adapter that initViews then wires to the pager before it
 * posts the first refresh. Every load goes through loadNewGameModel, which gates on isLoading and
 * mHasNext; load's callback parses the JSON on the executor and posts the list update back through
 * getHandler(). mGameModels is shared with the adapter and is only changed inside those posted
 * runnables. Votes are written to the local DB and the model before the request and rolled back if
 * it fails.
 */
package com.brarebex.modogame.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.brarebex.android.libs.device.PhoneUtil;
import com.brarebex.android.libs.network.NetWorkHelper;
import com.brarebex.android.libs.ui.ToastUtils;
import com.brarebex.modogame.Api;
import com.brarebex.modogame.R;
import com.brarebex.modogame.adapter.GameDailyAdapter;
import com.brarebex.modogame.base.BaseFragment;
import com.brarebex.modogame.common.db.VideoDBUtils;
import com.brarebex.modogame.common.event.BusProvider;
import com.brarebex.modogame.common.event.LoginEvent;
import com.brarebex.modogame.common.utils.LocalDataCacheUtils;
import com.brarebex.modogame.common.utils.SettingUtils;
import com.brarebex.modogame.model.GameModel;
import com.brarebex.modogame.model.UserModel;
import com.brarebex.modogame.restful.ReqRestAdapter;
import com.brarebex.modogame.restful.RestfulRequest;
import com.brarebex.modogame.ui.DownloadDialog;
import com.brarebex.modogame.ui.LoginDialog;
import com.brarebex.modogame.ui.ShareDialog;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implementing the adapter's click listener lets GameDailyAdapter report taps on an item's icon,
 * upvote and more buttons to onItemClick.
 */
public class GameFragment extends BaseFragment implements GameDailyAdapter.OnItemClickListener {

    /**
     * Lower bounds for the page transformer: pages next to the current one shrink to at most 75%
     * size.
     */
    private static final float MIN_SCALE = 0.75f;
    /**
     * With MIN_ALPHA equal to MIN_SCALE, a page's opacity tracks its scale.
     */
    private static final float MIN_ALPHA = 0.75f;

    /**
     * The same list object is handed to the adapter, so refreshes clear and refill it in place
     * rather than replacing it.
     */
    private List<GameModel> mGameModels = new LinkedList<>();
    /**
     * Set when a request is sent and cleared in both callbacks; while it is true, loadNewGameModel
     * drops new requests instead of queueing them.
     */
    private boolean isLoading = false;
    /**
     * Taken from the server's has_next; false at start, so load-more stays blocked until a reply
     * reports another page.
     */
    private boolean mHasNext = false;
    /**
     * Last page that returned at least one item; load-more asks for mCurrentPage + 1.
     */
    private int mCurrentPage = 1;
    /**
     * Pixel distance from the top at which both refresh spinners appear, computed in initData.
     */
    private int progressViewOffset = 0;

    /**
     * Two refresh layouts exist, one around the pager and one around the empty state;
     * showEmptyView keeps exactly one of them visible.
     */
    @Bind(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mRefreshLayout;
    @Bind(R.id.swipe_refresh_layout_emptyView)
    SwipeRefreshLayout mRefreshLayoutEmptyView;
    @Bind(R.id.view_pager_game)
    VerticalViewPager verticalViewPager;
    @Bind(R.id.iv_empty_icon)
    ImageView mEmptyIconIv;
    @Bind(R.id.tv_empty_tips)
    TextView mEmptyTipsTv;

    private GameDailyAdapter mAdapter;
    private RestfulRequest mRequest;
    /**
     * Three worker threads shared by response parsing and vote database work.
     */
    private ExecutorService mExecutor;

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.fragment_game;
    }

    @Override
    protected void initData() {
        // Example: a 48px bar plus an 8px margin gives 56; a 24px status bar on API 19 and up
        // makes it 80, and the spinner can then be pulled to 130.
        progressViewOffset = getResources().getDimensionPixelOffset(R.dimen.bar_medium_height) + getResources().getDimensionPixelOffset(R.dimen.item_margin_small);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            progressViewOffset += PhoneUtil.getStatusBarHeight(getActivity());
        }
        // initViews uses mAdapter and progressViewOffset, so these must be set before it runs.
        mExecutor = Executors.newFixedThreadPool(3);
        mRequest = ReqRestAdapter.getInstance(getContext()).create(RestfulRequest.class);
        mAdapter = new GameDailyAdapter(getActivity(), mGameModels);
        mAdapter.setOnItemClickListener(this);
    }

    @Override
    protected void initViews(View contentView, Bundle savedInstanceState) {
        mEmptyTipsTv.setText(R.string.default_empty_view_tips);
        mEmptyIconIv.setImageResource(R.drawable.icon_fail);
        // 设置下拉出现小圆圈是否是缩放出现，出现的位置，最大的下拉位置
        mRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // false keeps the spinner from scaling in; it starts at the offset and can be dragged 50px
        // further.
        mRefreshLayout.setProgressViewOffset(false, progressViewOffset,
                progressViewOffset + 50);
        // Empty View
        mRefreshLayoutEmptyView.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // Same offsets as the main layout, so the spinner stays in place when showEmptyView swaps
        // the layouts.
        mRefreshLayoutEmptyView.setProgressViewOffset(false, progressViewOffset,
                progressViewOffset + 50);

        verticalViewPager.setAdapter(mAdapter);
        // position is the page's offset from the current one: 0 is centred, -1 is one page above,
        // 1 is one page below.
        verticalViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                int pageWidth = view.getWidth();
                int pageHeight = view.getHeight();

                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen above.
                    view.setAlpha(0);
                } else if (position <= 1) { // [-1,1]
                    // Modify the default slide transition to shrink the page as well
                    float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                    // Example: position 0.1 gives scale max(0.75, 0.9) = 0.9; on a 600x1000 page,
                    // vertMargin = 50 and horzMargin = 30. From |position| 0.25 outward the scale
                    // stays at 0.75.
                    float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                    float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                    if (position < 0) {
                        // A page above moves down and a page below moves up, closing the gap its
                        // shrinking leaves; at position 0.1 the translation is -50 + 15 = -35.
                        view.setTranslationY(vertMargin - horzMargin / 2);
                    } else {
                        view.setTranslationY(-vertMargin + horzMargin / 2);
                    }

                    // Scale the page down (between MIN_SCALE and 1)
                    view.setScaleX(scaleFactor);
                    // The alpha set next maps scale 0.75 to 0.75 and scale 1 to 1; scale 0.9 gives
                    // 0.75 + 0.6 * 0.25 = 0.9.
                    view.setScaleY(scaleFactor);

                    // Fade the page relative to its size.
                    view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

                } else { // (1,+Infinity]
                    // This page is way off-screen below.
                    view.setAlpha(0);
                }
            }
        });
        verticalViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pull-to-refresh works only on the first page, so a downward swipe elsewhere
                // pages back instead of reloading.
                if (position == 0) {
                    mRefreshLayout.setEnabled(true);
                } else {
                    mRefreshLayout.setEnabled(false);
                }
                // Load-more starts once at least a page (20 items) is loaded and the selected
                // page is among the last four. With 20 items that means positions 16 to 19.
                if (mGameModels.size() >= Api.DEFAULT_PAGE_SIZE && position > (mGameModels.size() - 5)) {
                    // This is a no-op unless mHasNext is true and no load is running, so repeated
                    // selections near the end do not stack requests.
                    loadNewGameModel(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The first load is posted to the handler, so it runs after initViews returns instead of
        // inside it.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                loadNewGameModel(true);
            }
        });
    }

    @Override
    protected void initActions(View contentView) {
        // Both layouts reload page 1, so a pull works whichever of them is visible.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNewGameModel(true);
            }
        });
        mRefreshLayoutEmptyView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNewGameModel(true);
            }
        });
    }

    /**
     * A refresh is always allowed; load-more needs mHasNext. Either is dropped while isLoading is
     * true. Example: mCurrentPage 2 with mHasNext true calls load(false, 3).
     */
    private void loadNewGameModel(boolean isRefresh) {
        if (isRefresh || mHasNext) {
            if (!isLoading) {
                if (isRefresh) {
                    load(true, 1);
                } else {
                    load(false, mCurrentPage + 1);
                }
            }
        }
    }

    /**
     * Without a network, only a toast is shown, the empty view is toggled and the spinners that a
     * pull started are stopped. isLoading is not set.
     */
    private void load(final boolean isRefresh, final int page) {
        if (!NetWorkHelper.isNetworkAvailable(getContext())) {
            ToastUtils.showToast(getContext(), getContext().getResources().getString(
                    R.string.network_not_available));
            stopLoading();
            // The empty view appears only when nothing was loaded before, so an existing feed
            // stays visible offline.
            showEmptyView(mGameModels.size() == 0);
        } else {
            isLoading = true;
            // Only a refresh starts the spinners; load-more fetches silently.
            showLoading(isRefresh);

            mRequest.getVideos(page, new Callback<JSONObject>() {
                @Override
                public void success(final JSONObject jsonObject, Response response) {
                    isLoading = false;
                    // A reply that comes after the feed's view is gone is dropped.
                    if (getView() == null) {
                        return;
                    }
                    // A missing has_next key reads as 0, which ends paging.
                    mHasNext = jsonObject.optInt("has_next") != 0;
                    // Caching and parsing run on the executor, off the callback, before the result
                    // is posted back through getHandler().
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            LocalDataCacheUtils.setNewVideosData(jsonObject.toString());
                            final List<GameModel> gameModels = GameModel.parse(getContext(), jsonObject.optJSONArray("apps"));
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because the view may have gone while the
                                    // executor parsed.
                                    if (getView() == null) {
                                        return;
                                    }
                                    // If the reply's first game matches the current first game,
                                    // the reply counts as unchanged for any page. Only the
                                    // spinners stop, and both the list and mCurrentPage stay as
                                    // they are.
                                    if (!mGameModels.isEmpty() && !gameModels.isEmpty()
                                            && mGameModels.get(0).getGameId().equals(gameModels.get(0).getGameId())) {
                                        hideLoading();
                                    } else {
                                        // Page 1 replaces the list and returns to the top; later
                                        // pages append, and startPosition is the old size, e.g.
                                        // 20.
                                        if (page == 1) {
                                            mGameModels.clear();
                                            mGameModels.addAll(gameModels);
                                            showContent(-1);
                                            showEmptyView(gameModels.size() == 0);
                                        } else {
                                            int startPosition = mGameModels.size();
                                            mGameModels.addAll(gameModels);
                                            showContent(startPosition);
                                            showEmptyView(mGameModels.size() == 0);
                                        }
                                        // The same list reference is passed back to the adapter
                                        // after it has been changed in place.
                                        mAdapter.setGameModels(mGameModels);
                                        // The page number advances only when items arrived. After
                                        // an empty page 3 with mCurrentPage 2, the next load-more
                                        // asks for page 3 again.
                                        if (!gameModels.isEmpty()) {
                                            mCurrentPage = page;
                                        }
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the loading flag is cleared and the spinners stop. The empty view
                    // shows only if nothing was loaded before, and nothing shows once the view is
                    // gone.
                    isLoading = false;
                    if (getView() == null) {
                        return;
                    }
                    // showError only stops the spinners.
                    showError(error.getCause(), true);
                    showEmptyView(mGameModels.isEmpty());
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can come before initData has made the adapter, hence the null checks. Hiding
        // the fragment stops playback and blocks it until the fragment is visible again.
        if (!isVisibleToUser) {
            if (null != mAdapter) {
                mAdapter.stopPlayVideo();
                mAdapter.setCanPlayVideo(false);
            }
        } else {
            if (null != mAdapter) {
                mAdapter.setCanPlayVideo(true);
            }
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering on the bus lets onLoginEvent receive LoginEvent; onDestroy unregisters.
        BusProvider.getInstance().register(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        if(null != mAdapter){
            // Playback stops whenever the fragment pauses, whatever its visibility hint.
            mAdapter.stopPlayVideo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        if (null != mExecutor) {
            // shutdown lets queued tasks finish but takes no new ones.
            mExecutor.shutdown();
        }
    }

    private DownloadDialog.OnDownloadListener onDownloadListener = new DownloadDialog.OnDownloadListener() {
        @Override
        public void onDownloadSucc() {

        }

        @Override
        public void onDownloadCancel() {

        }
    };

    private LoginDialog.OnLoginListener onLoginListener = new LoginDialog.OnLoginListener() {
        @Override
        public void onLoginSucc() {

        }

        @Override
        public void onLoginError() {

        }

        @Override
        public void onLoginCancel() {

        }
    };

    @Override
    public void onItemClick(View view, GameModel model, int position) {
        // Each branch logs an analytics event labelled "AppName-" plus the game title before
        // acting on the game.
        switch (view.getId()) {
            case R.id.AppIcon:
                MobclickAgent.onEvent(getContext(), "AppIconButton", "AppName-" + model.getTitle());
                // The dialog gets the listener declared above; its callbacks do nothing.
                DownloadDialog ddlg = new DownloadDialog(getContext(), model, onDownloadListener);
                ddlg.show();
                break;
            case R.id.imgbtnUpvote:
                MobclickAgent.onEvent(getContext(), "UpVoteButton", "AppName-" + model.getTitle());
                upVote(model);
                break;
            case R.id.imgbtnMore:
                MobclickAgent.onEvent(getContext(), "MoreButton", "AppName-" + model.getTitle());
                ShareDialog.showAlert(getContext(), model);
                break;
            default:
                break;
        }
    }

    private void upVote(GameModel model) {
        // The login user is passed on, but doRequestVote keys the vote by device id.
        UserModel loginUser = SettingUtils.getLoginUser();
        doRequestVote(model,loginUser);
    }

    /**
     * Otto calls this for each posted LoginEvent and votes for the game the event carries.
     */
    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        UserModel loginUser = SettingUtils.getLoginUser();
        doRequestVote(event.getGame(),loginUser);
    }

    private void doRequestVote(final GameModel model, final UserModel loginUser) {
        // The vote record is keyed by game id and this device UUID, not by the login user.
        final String userid = PhoneUtil.getDeviceUUId(getContext());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final VideoDBUtils videoDBUtils = VideoDBUtils.getInstance(getContext());
                // Checking and writing the record under one lock keeps a quick second tap from
                // voting twice.
                synchronized (videoDBUtils) {
                    boolean voteStatus = videoDBUtils.getVideoVoteStatus(model.getGameId(), userid);
                    if (voteStatus) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(R.string.has_up_voted);
                            }
                        });
                    } else if (!NetWorkHelper.isNetworkAvailable(getContext())) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(R.string.network_not_available);
                            }
                        });
                    } else {
                        // The previous flag is kept so that a failed request can restore it.
                        final boolean oldVoted = model.isVoted();
                        // The DB record, count and flag change before the request is sent, so the
                        // item shows the vote at once.
                        videoDBUtils.updateVideoVoteStatus(model.getGameId(), userid, true);
                        model.setUptimes(model.getUptimes() + 1);
                        model.setVoted(true);

                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                updateItemView(model);
                            }
                        });
                        // The call returns at once; its callbacks run later, after the
                        // synchronized block has been left.
                        mRequest.upVoteVideo(model.getGameId(), "", new Callback<JSONObject>() {
                            @Override
                            public void success(JSONObject jsonObject, Response response) {
                                videoDBUtils.updateVideoVoteStatus(model.getGameId(), userid, true);
                                showMessage(R.string.up_vote_success);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Rollback example: an optimistic 5 to 6 goes back to 5, and
                                // checkNum keeps the count from dropping below 0. The DB record is
                                // set back to not voted.
                                model.setVoted(oldVoted);
                                model.setUptimes(checkNum(model.getUptimes() - 1));
                                videoDBUtils.updateVideoVoteStatus(model.getGameId(), userid, false);

                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateItemView(model);
                                        showMessage(R.string.up_vote_failed);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    private void showLoginView(GameModel model) {
        //show Dialog
        LoginDialog ldlg = new LoginDialog(getContext(), model, onLoginListener);
        ldlg.show();

    }

    private void showContent(int position) {
        // position -1 marks a page-1 load, which jumps animated to the first item; appends keep
        // the current page.
        stopLoading();
        mAdapter.notifyDataSetChanged();
        if (position == -1 && mGameModels.size() > 0) {
            verticalViewPager.setCurrentItem(0, true);
        }
    }

    /**
     * Only the adapter's last view holder is updated, and only when it shows the same game;
     * otherwise the call changes nothing.
     */
    public void updateItemView(GameModel model) {
        GameDailyAdapter.ViewHolder viewHolder = mAdapter.getLastViewHolder();
        if (viewHolder != null && viewHolder.model != null
                && viewHolder.model.getGameId().equals(model.getGameId())) {
            // A count of 0 shows an empty label rather than "0".
            if (model.getUptimes() > 0) {
                viewHolder.mUpVoteTv.setText("" + model.getUptimes());
            } else {
                viewHolder.mUpVoteTv.setText("");
            }
            if (model.isVoted()) {
                viewHolder.mUpVoteBtn.setImageResource(R.drawable.upvoted_icon);
            } else {
                viewHolder.mUpVoteBtn.setImageResource(R.drawable.upvote_icon);
            }
        }
    }

    private void showMessage(int msgId) {
        // A vote answered after the feed has left its activity shows nothing.
        if (getContext() == null) {
            return;
        }
        ToastUtils.showToast(getContext(), getContext().getString(msgId));
    }

    private void showError(Throwable e, boolean pullToRefresh) {
        stopLoading();
    }

    private void showEmptyView(boolean showEmptyView) {
        // Exactly one of the two refresh layouts is visible, and each one can start a refresh.
        if (showEmptyView) {
            mRefreshLayoutEmptyView.setVisibility(View.VISIBLE);
            mRefreshLayout.setVisibility(View.GONE);
        } else {
            mRefreshLayoutEmptyView.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showLoading(boolean pullToRefresh) {
        if (pullToRefresh) {
            startLoading();
        }
    }

    /**
     * Both spinners start so progress shows whichever layout is visible; the isRefreshing checks
     * skip redundant calls.
     */
    private void startLoading() {
        if (!mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(true);
        }
        if (!mRefreshLayoutEmptyView.isRefreshing()) {
            mRefreshLayoutEmptyView.setRefreshing(true);
        }
    }

    private void hideLoading() {
        stopLoading();
    }

    private void stopLoading() {
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
        if (mRefreshLayoutEmptyView.isRefreshing()) {
            mRefreshLayoutEmptyView.setRefreshing(false);
        }
    }

    /**
     * Clamps negatives to 0, so -1 becomes 0 and 4 stays 4.
     */
    private int checkNum(int num) {
        return num < 0 ? 0 : num;
    }
}
