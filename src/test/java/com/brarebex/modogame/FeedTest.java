/*
 * Drives MainActivity's vertical game feed under Robolectric against the test server that
 * startServer fills from a tab-separated game list. It checks what the first page shows and
 * caches, and how pull-to-refresh and paging ask for more. It also covers the empty view for no
 * games, no network or a refused request, and a reply that lands after the activity is destroyed.
 * Each test starts its server or sets the modogame.api.endpoint property before launch, because
 * the feed's first request goes out with the launch. waitFor and waitForPage then poll until the
 * asserted state is reached.
 */
package com.brarebex.modogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.brarebex.modogame.common.utils.LocalDataCacheUtils;
import com.brarebex.modogame.common.utils.SettingUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

public class FeedTest extends AppTestBase {

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** As a real pull does: the layout starts refreshing, then its listener runs. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // setRefreshing(true) shows the spinner but does not notify the OnRefreshListener, so the
        // private mListener is read by reflection and called by hand.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(layout, "mListener")).onRefresh();
    }

    @Test
    public void feedShowsFirstPageFromServerAndCachesIt() throws Exception {
        // The page for game 101 is found by its title, so the subtitle, tags and vote count below
        // are read from that game's page, not from whichever page is current.
        startServer("stubs/server/games.tsv");
        MainActivity activity = launch();

        View page = waitForPage(activity, "Sky Courier");
        assertEquals("Deliver parcels across floating islands", text(page, R.id.AppSubTitle));
        // Tags are shown joined by a comma, as "action,arcade".
        assertEquals("action,arcade", text(page, R.id.AppTags));
        assertEquals("12", text(page, R.id.txtUpVote));
        VerticalViewPager pager = activity.findViewById(R.id.view_pager_game);
        // The first answer fills the pager with 20 games. The cache keeps that answer's JSON,
        // including has_next 1 and game 101 first in the apps array.
        assertEquals(20, pager.getAdapter().getCount());
        JSONObject cached = new JSONObject(LocalDataCacheUtils.getNewVideosData());
        assertEquals(1, cached.getInt("has_next"));
        assertEquals("101", cached.getJSONArray("apps").getJSONObject(0).getString("id"));
    }

    @Test
    public void pullToRefreshReloadsPageOneAndPagingAppendsPageTwo() throws Exception {
        startServer("stubs/server/games.tsv");
        MainActivity activity = launch();
        waitForPage(activity, "Sky Courier");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // Requests are counted after the first load, so only what the refresh sends is measured.
        int before = server.requests();

        pull(refresh);
        // The spinner stays on until the reload's answer turns it off.
        assertTrue(refresh.isRefreshing());
        waitFor("the refresh", () -> !refresh.isRefreshing());
        // A refresh fetches page one again, so at least one new request reaches the server.
        assertTrue(server.requests() > before);

        VerticalViewPager pager = activity.findViewById(R.id.view_pager_game);
        // Item 15 of 20 asks for nothing more, so the count is still 20.
        pager.setCurrentItem(15);
        waitFor("page 15", () -> pager.getCurrentItem() == 15);
        assertEquals(20, pager.getAdapter().getCount());
        // Moving to item 16 loads page two and the count grows from 20 to 25, so page two holds
        // five games.
        pager.setCurrentItem(16);
        waitFor("page two", () -> pager.getAdapter().getCount() == 25);
        // The cache now holds page two's answer, whose has_next is not 1.
        assertFalse(new JSONObject(LocalDataCacheUtils.getNewVideosData()).getInt("has_next") == 1);

        // The last page said has_next 0: paging to the end asks for nothing more.
        int requests = server.requests();
        pager.setCurrentItem(24);
        waitFor("the last page", () -> pager.getCurrentItem() == 24);
        assertEquals(requests, server.requests());
    }

    @Test
    public void emptyListShowsEmptyView() throws Exception {
        // A file holding only the header line gives the server zero games to return.
        File empty = File.createTempFile("games", ".tsv");
        Files.write(empty.toPath(), "id\ttitle\n".getBytes());
        startServer(empty.getPath());
        MainActivity activity = launch();

        View emptyView = activity.findViewById(R.id.swipe_refresh_layout_emptyView);
        waitFor("the empty view", () -> emptyView.getVisibility() == View.VISIBLE);
        // The empty view takes the feed's place: the swipe layout holding the pager is GONE, and
        // the tips text reads "no games yet, pull down to refresh".
        assertEquals(View.GONE, activity.findViewById(R.id.swipe_refresh_layout).getVisibility());
        assertEquals("暂无游戏，下拉刷新", ((TextView) activity.findViewById(R.id.tv_empty_tips)).getText().toString());
    }

    @Test
    public void noNetworkShowsToastAndEmptyViewThenPullOnEmptyViewLoads() throws Exception {
        startServer("stubs/server/games.tsv");
        // The network is switched off before launch, so no request reaches the server (count 0),
        // the no-network toast appears and the empty view is shown.
        setNetwork(false);
        MainActivity activity = launch();

        SwipeRefreshLayout emptyView = activity.findViewById(R.id.swipe_refresh_layout_emptyView);
        waitFor("the empty view", () -> emptyView.getVisibility() == View.VISIBLE);
        assertEquals("网络不可用，请检查网络连接", latestToast());
        assertEquals(0, server.requests());

        // A pull while still offline adds exactly one toast and turns the spinner off, and the
        // empty view stays up.
        int toasts = ShadowToast.shownToastCount();
        pull(emptyView);
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertFalse(emptyView.isRefreshing());

        // Back online, the same pull on the empty view loads the feed and hides the empty view.
        setNetwork(true);
        pull(emptyView);
        waitForPage(activity, "Sky Courier");
        assertEquals(View.GONE, emptyView.getVisibility());
    }

    @Test
    public void requestsSignedForUserServerDoesNotKnowAreRefused() throws Exception {
        startServer("stubs/server/games.tsv");
        // SettingUtils is initialised with the application before saveLoginUser. The saved user
        // 4242 is one the server refuses requests for.
        SettingUtils.init(RuntimeEnvironment.getApplication());
        SettingUtils.saveLoginUser("{\"user\":{\"id\":\"4242\"}}");
        MainActivity activity = launch();

        View emptyView = activity.findViewById(R.id.swipe_refresh_layout_emptyView);
        waitFor("the empty view", () -> emptyView.getVisibility() == View.VISIBLE);
        // Exactly one request is made and refused, with no retry. The empty view shows and the
        // feed cache keeps its starting value.
        assertEquals(1, server.requests());
        assertEquals("", LocalDataCacheUtils.getNewVideosData());
    }

    @Test
    public void replyAfterLeavingTheFeedIsDropped() throws Exception {
        // The latch holds the server's handler thread, so the reply can only go out after the
        // activity is destroyed.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The single-game body has has_next 0.
            byte[] body = "{\"has_next\":0,\"apps\":[{\"id\":\"101\",\"title\":\"Sky Courier\"}]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        try {
            // The endpoint property is set before launch so that the feed's first request goes to
            // this slow server.
            System.setProperty("modogame.api.endpoint", "http://127.0.0.1:" + slow.getAddress().getPort());
            MainActivity activity = launch();
            Object feed = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // The feed fragment is kept in feed so its loading flag can still be read after the
            // activity is gone.
            assertTrue(isLoading(feed));

            // The activity is destroyed first and only then is the reply released.
            controller.pause().stop().destroy();
            answer.countDown();
            // Once the loading flag clears, the reply has been handled. The sleep and idle give
            // any work it posted time to run, and the test passes if none of it throws.
            waitFor("the reply", () -> !isLoading(feed));
            Thread.sleep(200);
            idle();
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            slow.stop(0);
        }
    }
}
