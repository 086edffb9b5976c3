package com.brarebex.modogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.View;

import com.brarebex.modogame.common.cache.DiskLruCacheUtils;
import com.brarebex.modogame.common.utils.DownloadUtils;
import com.brarebex.modogame.fragment.GameFragment;
import com.brarebex.modogame.model.GameModel;
import com.brarebex.modogame.ui.MDTextureView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class VideoTest extends AppTestBase {

    private MainActivity activity;

    @Before
    public void startFeed() throws Exception {
        // Robolectric's MediaPlayer stands for the device's: any file prepares and plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        startServer("stubs/server/games.tsv");
        activity = launch();
    }

    /** The page's video view, with a surface standing for the device's. */
    private MDTextureView video(View page) {
        MDTextureView view = page.findViewById(R.id.txt_video);
        if (!view.isAvailable()) {
            view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        }
        return view;
    }

    private File cached(String gameId) throws Exception {
        return DiskLruCacheUtils.getVideoCache(RuntimeEnvironment.getApplication()).getFile(gameId);
    }

    @Test
    public void playDownloadsIntoCacheAndPlaysThenTapsPauseAndResume() throws Exception {
        View page = waitForPage(activity, "Sky Courier");
        MDTextureView video = video(page);

        page.findViewById(R.id.iv_video_play).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.pb_wait).getVisibility());
        waitFor("playback", video::isPlaying);
        assertEquals(64 * 1024, cached("101").length());
        assertEquals(View.GONE, page.findViewById(R.id.pb_wait).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.iv_video_play).getVisibility());

        video.performClick();
        assertEquals(MDTextureView.MediaState.STATE_PAUSE, video.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_video_play).getVisibility());
        video.performClick();
        assertEquals(MDTextureView.MediaState.STATE_PLAYING, video.getState());
    }

    @Test
    public void hidingFeedStopsPlaybackAndNextPlayComesFromCache() throws Exception {
        View page = waitForPage(activity, "Sky Courier");
        MDTextureView video = video(page);
        page.findViewById(R.id.iv_video_play).performClick();
        waitFor("playback", video::isPlaying);
        GameFragment feed = (GameFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        feed.setUserVisibleHint(false);
        assertFalse(video.isPlaying());
        assertEquals(MDTextureView.MediaState.STATE_IDLE, video.getState());

        feed.setUserVisibleHint(true);
        int requests = server.requests();
        page.findViewById(R.id.iv_video_play).performClick();
        waitFor("playback from the cache", video::isPlaying);
        assertEquals(requests, server.requests());
    }

    @Test
    public void noNetworkToastsAndTapWhileLoadingCancels() throws Exception {
        View page = waitForPage(activity, "Sky Courier");
        MDTextureView video = video(page);
        setNetwork(false);
        page.findViewById(R.id.iv_video_play).performClick();
        assertEquals("网络不可用，请检查网络连接", latestToast());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_video_play).getVisibility());

        setNetwork(true);
        page.findViewById(R.id.iv_video_play).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.pb_wait).getVisibility());
        video.performClick();
        waitFor("the cancel", () -> page.findViewById(R.id.pb_wait).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_video_play).getVisibility());
        assertFalse(video.isPlaying());
        assertEquals(MDTextureView.MediaState.STATE_IDLE, video.getState());
    }

    @Test
    public void startingAnotherPageStopsTheLastAndPausingFeedStopsPlayback() throws Exception {
        View first = waitForPage(activity, "Sky Courier");
        View second = waitForPage(activity, "Pixel Orchard");
        MDTextureView firstVideo = video(first);
        MDTextureView secondVideo = video(second);
        first.findViewById(R.id.iv_video_play).performClick();
        waitFor("the first video", firstVideo::isPlaying);

        second.findViewById(R.id.iv_video_play).performClick();
        assertFalse(firstVideo.isPlaying());
        waitFor("the second video", secondVideo::isPlaying);

        controller.pause();
        assertFalse(secondVideo.isPlaying());
        controller.resume();
    }

    @Test
    public void downloadWithoutBodyFailsAfterDelay() throws Exception {
        HttpServer noBody = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noBody.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noBody.start();
        try {
            GameModel game = new GameModel();
            game.setGameId("900");
            game.setVideoUrl("http://127.0.0.1:" + noBody.getAddress().getPort() + "/video.mp4");
            List<Object> failures = new ArrayList<>();
            DownloadUtils.startDownloadVideo(activity, game, new DownloadUtils.DownloadListener() {
                public void onSuccess(File file) { failures.add("success"); }
                public void onProgress(int progress) { }
                public void onFailure(Throwable error) { failures.add(error); }
                public void onCancel() { failures.add("cancel"); }
            });
            assertTrue(DownloadUtils.isDownloading(game.getVideoUrl()));
            waitFor("the failure", () -> !failures.isEmpty());
            assertEquals(1, failures.size());
            assertNull(failures.get(0));
            assertFalse(DownloadUtils.isDownloading(game.getVideoUrl()));
            assertNull(cached("900"));
        } finally {
            noBody.stop(0);
        }
    }
}
