/*
 * Shared Robolectric setup for the app tests. A test calls startServer to run ApiServer on a data
 * file and publish its address through a system property, then calls launch to build MainActivity
 * through its full lifecycle. Helpers drive the main looper, read private fields by reflection,
 * fake connectivity and find feed pages. Before each test two static singletons are cleared; after
 * each one the feed request is awaited, the activity destroyed, the server stopped and the
 * property cleared.
 */
package com.brarebex.modogame;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarebex.modogame.common.cache.DiskLruCacheUtils;
import com.brarebex.modogame.common.db.VideoDBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/** Starts the API stand-in and the app from its launcher, as a phone would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Set by startServer. It stays null when a test starts no server, which tearDown checks.
     */
    protected ApiServer server;
    /**
     * Set by launch, and used by tearDown to finish the activity's lifecycle.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void resetSingletons() throws Exception {
        // The sandbox keeps statics across tests, but each test has a new app with new folders.
        setStatic(VideoDBUtils.class, "mInstance", null);
        setStatic(DiskLruCacheUtils.class, "mVideoCache", null);
    }

    @After
    public void tearDown() throws Exception {
        // Runs only when the test launched an activity that is still alive.
        if (controller != null && !controller.get().isDestroyed()) {
            // The feed request ends here, so that its reply does not run in the next test.
            Object feed = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // If the fragment has no isLoading field, isLoading throws IllegalStateException and
            // the teardown fails.
            waitFor("the feed request", () -> !isLoading(feed));
            // Drives the activity through the rest of its lifecycle in the order Android uses.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        // Cleared so that a later test that starts no server does not inherit this test's address.
        System.clearProperty("modogame.api.endpoint");
    }

    protected void startServer(String dataFile) throws Exception {
        server = ApiServer.start(dataFile);
        // Set before launch, so the app built by launch sees the server's address.
        System.setProperty("modogame.api.endpoint", server.url());
    }

    protected MainActivity launch() {
        // setup runs create, start, post-create, resume, visible and post-resume, so the returned
        // activity is already on screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Writes a static field by reflection, private fields included; the null target marks the
     * field as static.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Whether the feed fragment has a request in flight. */
    protected static boolean isLoading(Object feed) {
        try {
            // A null field value fails to unbox here and, like a missing field, ends as an
            // IllegalStateException.
            return (Boolean) field(feed, "isLoading");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses, so the
        // field must be declared there.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Runs the main looper, letting the clock and the app's worker threads move on. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The budget is 15 seconds of wall-clock time. Each round runs 50 ms of looper time and
        // sleeps 10 ms of real time so that worker threads can finish.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(10);
        }
        // One more idle lets anything posted by the step that met the condition run before the
        // caller checks its results.
        idle();
    }

    protected static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo makes NetWorkHelper.isNetworkAvailable return true. Null
        // leaves no active network, which it reads as offline.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Lets the main looper run what is due. */
    protected static void idle() {
        // Moves the paused main looper's clock 50 ms forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The feed page that shows the given title, or null. */
    protected View page(MainActivity activity, String title) {
        ViewGroup pager = activity.findViewById(R.id.view_pager_game);
        // The null check covers a layout without the pager. Only children currently attached to
        // the pager are searched.
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Each child is expected to contain an AppTitle TextView; a child without one throws
            // NullPointerException.
            if (title.equals(((TextView) page.findViewById(R.id.AppTitle)).getText().toString())) {
                return page;
            }
        }
        return null;
    }

    protected View waitForPage(MainActivity activity, String title) throws InterruptedException {
        waitFor("page " + title, () -> page(activity, title) != null);
        // The page is looked up again after waiting, because the condition only yields a boolean.
        return page(activity, title);
    }
}
