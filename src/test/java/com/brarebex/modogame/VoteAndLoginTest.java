/*
 * Checks up-voting a game from its feed page and signing in through LoginDialog.
 * Platform.authorize, from the ShareSDK classes used here, completes only when ShareSDK.setOutcome
 * has supplied an account. A vote is expected to change the shown count and icon at once, store a
 * record in VideoDBUtils and be counted in the server's upTimes. The tests cover a repeated vote,
 * a refused vote, a vote that outlives the activity or a restart, and each login outcome.
 */
package com.brarebex.modogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brarebex.android.libs.device.PhoneUtil;
import com.brarebex.modogame.common.db.VideoDBUtils;
import com.brarebex.modogame.common.utils.SettingUtils;
import com.brarebex.modogame.model.GameModel;
import com.brarebex.modogame.ui.LoginDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

public class VoteAndLoginTest extends AppTestBase {

    private MainActivity activity;
    private View page;

    @After
    public void refuseSignIns() {
        ShareSDK.setOutcome(null);
    }

    private void openFeed() throws Exception {
        // A running server is reused, so a relaunch after a restart sees the same server and its
        // vote counts.
        if (server == null) {
            startServer("stubs/server/games.tsv");
        }
        activity = launch();
        page = waitForPage(activity, "Sky Courier");
    }

    private String count() {
        return ((TextView) page.findViewById(R.id.txtUpVote)).getText().toString();
    }

    private int icon() {
        // Robolectric's drawable shadow reports the resource id the drawable was created from,
        // which tells upvote_icon from upvoted_icon.
        return shadowOf(((ImageButton) page.findViewById(R.id.imgbtnUpvote)).getDrawable()).getCreatedFromResId();
    }

    private boolean recorded(String gameId) {
        // A vote record is looked up by game id and this device's UUID.
        return VideoDBUtils.getInstance(activity).getVideoVoteStatus(gameId, PhoneUtil.getDeviceUUId(activity));
    }

    private void voteAndWaitFor(String toast) throws Exception {
        page.findViewById(R.id.imgbtnUpvote).performClick();
        // Waits until the latest toast equals the expected text, so an earlier toast with other
        // text doesn't end the wait.
        waitFor("the toast " + toast, () -> toast.equals(latestToast()));
    }

    @Test
    public void upVoteShowsCountAtOnceStoresRecordAndServerCountsIt() throws Exception {
        openFeed();
        assertEquals("12", count());

        // The shown count goes from 12 to 13, and the server's tally for 101 becomes 13 too.
        voteAndWaitFor("顶成功");
        assertEquals("13", count());
        assertEquals(R.drawable.upvoted_icon, icon());
        assertTrue(recorded("101"));
        assertEquals(13, server.upTimes("101"));
    }

    @Test
    public void secondVoteShowsAlreadyVotedAndSendsNothing() throws Exception {
        openFeed();
        voteAndWaitFor("顶成功");
        // Once a vote is recorded, voting again sends no request and the count stays at 13.
        int requests = server.requests();

        voteAndWaitFor("你已经顶过了");
        assertEquals(requests, server.requests());
        assertEquals("13", count());
    }

    @Test
    public void refusedVoteRollsBack() throws Exception {
        openFeed();
        // The server is stopped and the field cleared before voting, so the request fails. The
        // count ends at 12, the icon is upvote_icon again and no record is kept.
        ApiServer gone = server;
        server = null;
        gone.stop();

        voteAndWaitFor("顶失败，请稍后再试");
        assertEquals("12", count());
        assertEquals(R.drawable.upvote_icon, icon());
        assertFalse(recorded("101"));
    }

    @Test
    public void voteSurvivesRestart() throws Exception {
        openFeed();
        voteAndWaitFor("顶成功");
        // After destroy and a fresh database instance, the relaunched feed still shows
        // upvoted_icon and 13. Voting again is refused locally with no request.
        controller.pause().stop().destroy();
        // A new process opens the database anew.
        setStatic(VideoDBUtils.class, "mInstance", null);

        openFeed();
        assertEquals(R.drawable.upvoted_icon, icon());
        assertEquals("13", count());
        int requests = server.requests();
        voteAndWaitFor("你已经顶过了");
        assertEquals(requests, server.requests());
    }

    @Test
    public void voteAnsweredAfterLeavingTheFeedStaysRecorded() throws Exception {
        openFeed();
        page.findViewById(R.id.imgbtnUpvote).performClick();
        // The record is written just before the request goes out; the answer waits on the looper.
        for (int i = 0; !recorded("101"); i++) {
            assertTrue("timed out waiting for the record", i < 1500);
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();

        // The server counts the vote as 13. The sleep and idle let the late answer be handled, and
        // the record must still be there afterwards.
        waitFor("the vote", () -> server.upTimes("101") == 13);
        Thread.sleep(300);
        idle();
        assertTrue(recorded("101"));
    }

    private LoginDialog openLogin(List<String> heard) throws Exception {
        @SuppressWarnings("unchecked")
        GameModel game = ((List<GameModel>) field(activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container), "mGameModels")).get(0);
        LoginDialog dialog = new LoginDialog(activity, game, new LoginDialog.OnLoginListener() {
            public void onLoginSucc() { heard.add("succ"); }
            public void onLoginCancel() { heard.add("cancel"); }
            public void onLoginError() { heard.add("error"); }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void weiboLoginSignsUpStoresUserAndVotesForGame() throws Exception {
        openFeed();
        // authorize copies this account into the platform's db and reports completion. The server
        // then signs the user up as 1000, the dialog closes, and the vote brings 101's tally to
        // 13.
        ShareSDK.setOutcome(new PlatformDb("weibo-7", "token-7", 3600));
        List<String> heard = new ArrayList<>();
        LoginDialog dialog = openLogin(heard);

        dialog.findViewById(R.id.login_with_sina_img).performClick();
        waitFor("the signup", () -> heard.contains("succ"));
        waitFor("the vote", () -> server.upTimes("101") == 13);
        assertFalse(dialog.isShowing());
        assertEquals("1000", SettingUtils.getLoginUser().getUserId());
        assertTrue(recorded("101"));
    }

    @Test
    public void refusedSignupLogsNobodyInAndVotesForNothing() throws Exception {
        openFeed();
        // Weibo authorizes, but the server refuses an account without an id.
        ShareSDK.setOutcome(new PlatformDb("", "token-7", 3600));
        List<String> heard = new ArrayList<>();
        LoginDialog dialog = openLogin(heard);

        dialog.findViewById(R.id.login_with_sina_img).performClick();
        waitFor("the refused signup", () -> heard.contains("error"));
        // Time for a vote that should not be sent to arrive.
        Thread.sleep(500);
        idle();
        // No user is stored, no record is kept, and both the server's tally and the shown count
        // stay at 12.
        assertEquals(null, SettingUtils.getLoginUser());
        assertFalse(recorded("101"));
        assertEquals(12, server.upTimes("101"));
        assertEquals("12", count());
    }

    @Test
    public void refusedWeiboLoginAndQqShowTheirNotices() throws Exception {
        openFeed();
        List<String> heard = new ArrayList<>();
        LoginDialog dialog = openLogin(heard);

        // With no outcome set, authorize reports onError, so the dialog toasts that login failed
        // and stays open.
        dialog.findViewById(R.id.login_with_sina_img).performClick();
        waitFor("the error", () -> heard.contains("error"));
        assertEquals("登录失败", latestToast());
        assertEquals(null, SettingUtils.getLoginUser());
        assertTrue(dialog.isShowing());

        // The login_with_qq_img button only toasts that it is unavailable, and no vote is sent.
        dialog.findViewById(R.id.login_with_qq_img).performClick();
        assertEquals("QQ登录暂不可用", latestToast());
        assertEquals(12, server.upTimes("101"));
    }
}
