/*
 * Robolectric tests of the feed's dialogs and of HttpUtil. They cover the download dialog opened
 * from a game icon, its per-store buttons and their hiding for a game with no stores, the
 * seven-target share dialog with its share, error, chooser, copy-link and feedback paths,
 * ProgressHUD's message handling, and HttpUtil's redirect lookups against a local HttpServer. Each
 * dialog test first starts ApiServer on the games data file and launches MainActivity.
 */
package com.brarebex.modogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brarebex.android.feedback.ConversationActivity;
import com.brarebex.android.libs.network.HttpUtil;
import com.brarebex.modogame.ui.DownloadDialog;
import com.brarebex.modogame.ui.ProgressHUD;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import fr.castorflex.android.verticalviewpager.VerticalViewPager;

public class DialogsTest extends AppTestBase {

    @After
    public void refuseShares() {
        // Resets the share outcome so that one test's setting cannot carry into the next.
        ShareSDK.setOutcome(null);
    }

    private MainActivity openFeed() throws Exception {
        startServer("stubs/server/games.tsv");
        return launch();
    }

    private Intent click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Returns only the next activity started since the last call, so each click's intent is
        // read in turn. Null means the click started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void iconOpensDownloadDialogWithOneButtonPerStore() throws Exception {
        MainActivity activity = openFeed();
        View page = waitForPage(activity, "Sky Courier");
        // Without the ResolveInfo registered below, the package manager would report no activity
        // for this market intent.
        Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game1"))
                .setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(play, store);

        page.findViewById(R.id.AppIcon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadDialog && dialog.isShowing());
        // The message text comes from the first game's entry in the server data.
        assertEquals("Sky Courier: a short daily pick, number 1.",
                ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());

        // The first two buttons open addresses on the local server, built from game id 101 and
        // each store's key.
        assertEquals(server.url() + "/download/101/dl_direct",
                click(dialog, R.id.login_with_wechat_img).getDataString());
        assertEquals(server.url() + "/download/101/dl_wandoujia",
                click(dialog, R.id.login_with_qq_img).getDataString());
        // The third button targets the market app by package and data, matching the intent
        // registered above.
        Intent opened = click(dialog, R.id.login_with_sina_img);
        assertEquals("com.android.vending", opened.getPackage());
        assertEquals("market://details?id=com.example.game1", opened.getDataString());
    }

    @Test
    public void gameWithoutStoresShowsNoButtons() throws Exception {
        MainActivity activity = openFeed();
        waitForPage(activity, "Sky Courier");
        ((VerticalViewPager) activity.findViewById(R.id.view_pager_game)).setCurrentItem(2, false);
        View page = waitForPage(activity, "Tidebreaker");

        page.findViewById(R.id.AppIcon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tidebreaker's data lists no stores, so all three buttons must be GONE, not merely
        // INVISIBLE.
        for (int id : new int[]{R.id.login_with_wechat_img, R.id.login_with_qq_img, R.id.login_with_sina_img}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    private Dialog openShare(MainActivity activity) throws Exception {
        // imgbtnMore on the first page opens the share dialog, which is then the latest dialog.
        waitForPage(activity, "Sky Courier").findViewById(R.id.imgbtnMore).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void pick(Dialog dialog, int position) throws Exception {
        GridView grid = dialog.findViewById(R.id.gvShareContent);
        // performItemClick needs a view, and a fresh one from the adapter serves. The position is
        // passed as the id as well, matching an adapter whose ids are positions.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Lets the posted share callbacks and toasts run before the caller checks them.
        idle();
    }

    @Test
    public void moreOpensShareDialogWithItsSevenTargets() throws Exception {
        MainActivity activity = openFeed();
        // The address every share target is expected to carry for game 101.
        String landing = server.url() + "/apps/101/";
        // Sets the outcome ShareSDK reports for the next share; with it set, the pick below ends
        // in the success toast.
        ShareSDK.setOutcome(new PlatformDb("weibo-7", "token-7", 3600));

        Dialog dialog = openShare(activity);
        GridView grid = dialog.findViewById(R.id.gvShareContent);
        // Seven targets: position 0 does a platform share, 3 shows an error in the other test, 4
        // opens the system chooser, 5 copies the link and 6 opens feedback.
        assertEquals(7, grid.getAdapter().getCount());
        pick(dialog, 0);
        // The title joins the game's name, a dash, its tagline and the app's suffix, and the url
        // is the landing address.
        assertEquals("Sky Courier-Deliver parcels across floating islands | 魔多游戏_好多好玩的游戏~",
                ShareSDK.getPlatform(Wechat.NAME).getLastShare().get("title"));
        assertEquals(landing, ShareSDK.getPlatform(Wechat.NAME).getLastShare().get("url"));
        assertEquals("分享成功~", latestToast());
        // A successful share closes the dialog.
        assertFalse(dialog.isShowing());

        // A fresh dialog is opened because the last one closed. The next three picks all go to
        // this one dialog, and it is checked as closed only after the last of them.
        dialog = openShare(activity);
        pick(dialog, 4);
        // Position 4 starts a chooser that wraps a send intent whose text ends with the landing
        // address.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("下载地址：" + landing));

        pick(dialog, 5);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Position 5 puts the landing address on the clipboard as a URI item, so the check reads
        // getUri rather than the text.
        assertEquals(landing, clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
        assertEquals("已复制链接：" + landing, latestToast());

        pick(dialog, 6);
        // Position 6 opens ConversationActivity and closes the dialog.
        assertEquals(ConversationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());

        dialog = openShare(activity);
        // The close button dismisses a dialog with no pick made.
        dialog.findViewById(R.id.imgbtnShareClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareErrorShowsItAndClosesDialog() throws Exception {
        Dialog dialog = openShare(openFeed());
        // Position 3 with no outcome set fails, so the toast carries the error text and the dialog
        // still closes.
        pick(dialog, 3);
        assertEquals("分享出错了:SinaWeibo is not available", latestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void progressHudShowsMessageAndSpinnerAndHidesEmptyMessage() throws Exception {
        MainActivity activity = openFeed();
        ProgressHUD hud = ProgressHUD.show(activity, "加载中", R.drawable.icon_fail, true, null);
        assertTrue(hud.isShowing());
        assertEquals("加载中", ((TextView) hud.findViewById(R.id.text_message)).getText().toString());
        // A non-empty message is shown, and the spinner view exists.
        assertEquals(View.VISIBLE, hud.findViewById(R.id.text_message).getVisibility());
        assertTrue(hud.findViewById(R.id.image_spinner) != null);

        ProgressHUD empty = ProgressHUD.show(activity, "", R.drawable.icon_fail, false, null);
        // An empty message hides the text view entirely with GONE.
        assertEquals(View.GONE, empty.findViewById(R.id.text_message).getVisibility());
    }

    @Test
    public void httpUtilAnswersRedirectTargets() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build base.
        HttpServer redirects = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + redirects.getAddress().getPort();
        // Every path goes through this handler: /c answers 200, /a redirects to /b, /x and /y
        // redirect to each other, and any other path, /b included, redirects to /c.
        redirects.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/c")) {
                // /x and /y send each other on forever.
                exchange.getResponseHeaders().set("Location", base + (path.equals("/a") ? "/b"
                        : path.equals("/x") ? "/y" : path.equals("/y") ? "/x" : "/c"));
            }
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(path.equals("/c") ? 200 : 302, -1);
            exchange.close();
        });
        redirects.start();
        // Every HttpUtil call runs on this worker thread, off the test's main thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // getDirectUrl follows a single hop, so /a gives /b even though /b would redirect
            // again.
            assertEquals(base + "/b", offMain(worker, () -> HttpUtil.getDirectUrl(base + "/a")));
            // queryHTTPRedirect follows the chain to its end: /a to /b to /c, which answers 200.
            assertEquals(base + "/c", offMain(worker, () -> HttpUtil.queryHTTPRedirect(base + "/a")));
            assertEquals("", offMain(worker, () -> HttpUtil.queryHTTPRedirect("")));
            // The endless loop between /x and /y ends in null rather than hanging.
            assertNull(offMain(worker, () -> HttpUtil.queryHTTPRedirect(base + "/x")));
            // A null URL gives an empty string.
            assertEquals("", offMain(worker, () -> HttpUtil.getDirectUrl(null)));
            String play = "https://play.google.com/store/apps/details?id=com.example.game1";
            // The store page address is expected back unchanged.
            assertEquals(play, offMain(worker, () -> HttpUtil.getDirectUrl(play)));
        } finally {
            worker.shutdown();
            redirects.stop(0);
        }
    }

    private static String offMain(ExecutorService worker, Callable<String> call) throws Exception {
        // Waits at most 10 seconds. A timeout throws TimeoutException and fails the test, and an
        // exception inside the call arrives wrapped in ExecutionException.
        return worker.submit(call).get(10, TimeUnit.SECONDS);
    }
}
