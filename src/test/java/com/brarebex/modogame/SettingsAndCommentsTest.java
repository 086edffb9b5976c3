/*
 * Checks the SettingUtils and LocalDataCacheUtils storage directly, then drives the comment
 * endpoints through the app's Retrofit RestfulRequest against the test server. Retrofit answers a
 * Callback asynchronously, so each call gets its own Answer, which waitFor polls until one outcome
 * is recorded.
 */
package com.brarebex.modogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brarebex.modogame.common.utils.LocalDataCacheUtils;
import com.brarebex.modogame.common.utils.SettingUtils;
import com.brarebex.modogame.restful.ReqRestAdapter;
import com.brarebex.modogame.restful.RestfulRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsAndCommentsTest extends AppTestBase {

    @Test
    public void settingsKeepLoginUserGuideFlagAndNewestFeed() {
        // saveLoginUser accepts any text. getLoginUser gives null for JSON without a user object
        // and for text that is not JSON, so a bad save also replaces a good user.
        assertNull(SettingUtils.getLoginUser());
        SettingUtils.saveLoginUser("{\"user\":{\"id\":\"1000\",\"sns_type\":\"Weibo\"}}");
        assertEquals("1000", SettingUtils.getLoginUser().getUserId());
        SettingUtils.saveLoginUser("{\"error\":\"no user\"}");
        assertNull(SettingUtils.getLoginUser());
        SettingUtils.saveLoginUser("not json");
        assertNull(SettingUtils.getLoginUser());
        SettingUtils.userLogout();
        assertNull(SettingUtils.getLoginUser());

        // The new-user guide flag starts true, and the feed cache starts as the empty string until
        // something is saved.
        assertTrue(SettingUtils.needShowNewUserGuide());
        SettingUtils.setNeedShowNewUserGuide(false);
        assertFalse(SettingUtils.needShowNewUserGuide());

        assertEquals("", LocalDataCacheUtils.getNewVideosData());
        LocalDataCacheUtils.setNewVideosData("{\"apps\":[]}");
        assertEquals("{\"apps\":[]}", LocalDataCacheUtils.getNewVideosData());
    }

    /**
     * Answer records whichever of success or failure Retrofit calls. await returns once either
     * field is set, so callers must pick json or error themselves.
     */
    private static class Answer implements Callback<JSONObject> {
        JSONObject json;
        RetrofitError error;

        public void success(JSONObject jsonObject, Response response) {
            json = jsonObject;
        }

        public void failure(RetrofitError error) {
            this.error = error;
        }

        /**
         * There is no per-call timeout beyond the one waitFor applies.
         */
        Answer await() throws InterruptedException {
            waitFor("the answer", () -> json != null || error != null);
            return this;
        }
    }

    @Test
    public void commentsArePostedAndPagedByServer() throws Exception {
        startServer("stubs/server/games.tsv");
        Application app = RuntimeEnvironment.getApplication();
        RestfulRequest request = ReqRestAdapter.getInstance(app).create(RestfulRequest.class);

        Answer posted = new Answer();
        // The server echoes the posted text back under comment.content.
        request.postComments("101", "好玩", posted);
        assertEquals("好玩", posted.await().json.getJSONObject("comment").getString("content"));
        Answer second = new Answer();
        request.postComments("101", "再来", second);
        // The second post is awaited so that both comments exist before paging.
        second.await();

        Answer page = new Answer();
        // With both paging arguments at 1, only one comment comes back. It is the later one, "再来",
        // and has_next 1 shows that the other one remains.
        request.getComments("101", 1, 1, page);
        assertEquals("再来", page.await().json.getJSONArray("comments").getJSONObject(0).getString("content"));
        assertEquals(1, page.json.getInt("has_next"));

        Answer unknown = new Answer();
        request.getComments("999", 1, 20, unknown);
        // For a game the server doesn't know, failure is called instead of success, and the
        // response's HTTP status is 404.
        assertEquals(404, unknown.await().error.getResponse().getStatus());
    }
}
