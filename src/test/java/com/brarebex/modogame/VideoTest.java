/*
 * Plays game videos in the feed under Robolectric. Tapping play downloads the video into
 * DiskLruCacheUtils' video cache, shows a spinner, then plays it through MDTextureView. The tests
 * follow the view's state through pause, resume, hiding the feed, no network, cancelling and
 * switching pages. The last test drives DownloadUtils directly against a server that answers
 * without a body, and reads its private static handler to catch a delayed failure. startFeed
 * launches the feed before each test, and video() gives a page's view a surface before play is
 * tapped.
 */
package com.brarebex.modogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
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
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class VideoTest extends AppTestBase {

    private MainActivity activity;

    /**
     * MediaInfo(10000, 0) gives every source a 10000 ms duration and no preparation delay.
     */
    @Before
    public void startFeed() throws Exception {
        // Robolectric's MediaPlayer stands for the device's: any file prepares and plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        startServer("stubs/server/games.tsv");
        activity = launch();
    }

    /** The page's video view, with a surface standing for the device's. */
    private MDTextureView video(View page) {
        // Calls the view's own onSurfaceTextureAvailable with a fresh 320x470 texture, and only
        // when isAvailable is false, so a view that already has a texture keeps it.
        MDTextureView view = page.findViewById(R.id.txt_video);
        if (!view.isAvailable()) {
            view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        }
        return view;
    }

    private File cached(String gameId) throws Exception {
        // The cache file is keyed by game id. The download test expects null for an id that was
        // never stored.
        return DiskLruCacheUtils.getVideoCache(RuntimeEnvironment.getApplication()).getFile(gameId);
    }

    @Test
    public void playDownloadsIntoCacheAndPlaysThenTapsPauseAndResume() throws Exception {
        View page = waitForPage(activity, "Sky Courier");
        MDTextureView video = video(page);

        // The spinner shows as soon as play is tapped, before the download ends. Once playing, the
        // cached file is exactly 64 * 1024 = 65536 bytes, and both spinner and play button are
        // hidden.
        page.findViewById(R.id.iv_video_play).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.pb_wait).getVisibility());
        waitFor("playback", video::isPlaying);
        assertEquals(64 * 1024, cached("101").length());
        assertEquals(View.GONE, page.findViewById(R.id.pb_wait).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.iv_video_play).getVisibility());

        // A tap on the playing video pauses it and brings the play button back, and a second tap
        // resumes playback.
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

        // Hiding the feed stops playback at once and resets the view to STATE_IDLE, not
        // STATE_PAUSE.
        feed.setUserVisibleHint(false);
        assertFalse(video.isPlaying());
        assertEquals(MDTextureView.MediaState.STATE_IDLE, video.getState());

        feed.setUserVisibleHint(true);
        // Requests are counted after hiding, so an unchanged count shows the replay used the
        // cached file.
        int requests = server.requests();
        page.findViewById(R.id.iv_video_play).performClick();
        waitFor("playback from the cache", video::isPlaying);
        assertEquals(requests, server.requests());
    }

    @Test
    public void noNetworkToastsAndTapWhileLoadingCancels() throws Exception {
        View page = waitForPage(activity, "Sky Courier");
        MDTextureView video = video(page);
        // Offline, the tap only toasts; the play button stays and no download starts.
        setNetwork(false);
        page.findViewById(R.id.iv_video_play).performClick();
        assertEquals("网络不可用，请检查网络连接", latestToast());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_video_play).getVisibility());

        setNetwork(true);
        page.findViewById(R.id.iv_video_play).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.pb_wait).getVisibility());
        // A tap on the video while its download is running cancels it: the spinner clears, the
        // play button returns and the view stays idle.
        video.performClick();
        waitFor("the cancel", () -> page.findViewById(R.id.pb_wait).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_video_play).getVisibility());
        assertFalse(video.isPlaying());
        assertEquals(MDTextureView.MediaState.STATE_IDLE, video.getState());
    }

    @Test
    public void startingAnotherPageStopsTheLastAndPausingFeedStopsPlayback() throws Exception {
        View first = waitForPage(activity, "Sky Courier");
        // The second game's page is found by its title, "Pixel Orchard".
        View second = waitForPage(activity, "Pixel Orchard");
        MDTextureView firstVideo = video(first);
        MDTextureView secondVideo = video(second);
        first.findViewById(R.id.iv_video_play).performClick();
        waitFor("the first video", firstVideo::isPlaying);

        // Starting the second video stops the first before the click returns, as the assertion
        // right after it shows.
        second.findViewById(R.id.iv_video_play).performClick();
        assertFalse(firstVideo.isPlaying());
        waitFor("the second video", secondVideo::isPlaying);

        // Pausing the activity through the controller also stops playback.
        controller.pause();
        assertFalse(secondVideo.isPlaying());
        controller.resume();
    }

    /** Starts a download of the url for the game id; the list collects what its listener hears. */
    private List<Object> download(String gameId, String url) {
        // The model carries only the id, which keys the cache file, and the url.
        GameModel game = new GameModel();
        game.setGameId(gameId);
        game.setVideoUrl(url);
        List<Object> heard = new ArrayList<>();
        DownloadUtils.startDownloadVideo(activity, game, new DownloadUtils.DownloadListener() {
            public void onSuccess(File file) { heard.add("success"); }
            public void onProgress(int progress) { }
            // The Throwable is stored as given, so a failure reported with null shows up as a null
            // element. Progress is not recorded.
            public void onFailure(Throwable error) { heard.add(error); }
            public void onCancel() { heard.add("cancel"); }
        });
        return heard;
    }

    /** Runs what is due on the main looper, without moving its clock, until the condition holds. */
    private static void waitWithClockStill(String what, BooleanSupplier condition) throws Exception {
        // Waits at most 15000 ms of wall time and polls every 10 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // ShadowLooper.idle runs only the tasks due at the looper's current time, so a message
            // posted with a delay stays queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadWithoutBodyFailsAfterDelayEvenWhenAnotherFailsMeanwhile() throws Exception {
        // The feed's spinner and paging animations move the clock; let them end first.
        waitForPage(activity, "Sky Courier");
        // Port 0 picks any free port.
        HttpServer noBody = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noBody.createContext("/", exchange -> {
            // /missing.mp4 is refused; any other video answers without a body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing.mp4") ? 404 : 204, -1);
            exchange.close();
        });
        noBody.start();
        try {
            String base = "http://127.0.0.1:" + noBody.getAddress().getPort();
            List<Object> failures = download("900", base + "/video.mp4");
            // The url counts as downloading until its failure has been delivered.
            assertTrue(DownloadUtils.isDownloading(base + "/video.mp4"));
            // mHandler is private and static, so it is read by reflection with get(null). A
            // pending message with code 1 is taken as the queued delayed failure for 900.
            Field handler = DownloadUtils.class.getDeclaredField("mHandler");
            handler.setAccessible(true);
            waitWithClockStill("the delayed failure", () -> {
                try {
                    return ((Handler) handler.get(null)).hasMessages(1);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
            // While that message waits, the download of /missing.mp4 fails with 404 and its
            // listener hears it. Game 900's listener still hears nothing, so one failure does not
            // release the other's pending message.
            List<Object> other = download("901", base + "/missing.mp4");
            waitWithClockStill("the other failure", () -> !other.isEmpty());
            assertTrue(failures.isEmpty());

            // With the ordinary waitFor, game 900's failure arrives exactly once and with a null
            // Throwable. Afterwards the url is no longer downloading and nothing is cached for
            // 900.
            waitFor("the failure", () -> !failures.isEmpty());
            assertEquals(1, failures.size());
            assertNull(failures.get(0));
            assertFalse(DownloadUtils.isDownloading(base + "/video.mp4"));
            assertNull(cached("900"));
        } finally {
            noBody.stop(0);
        }
    }
}
