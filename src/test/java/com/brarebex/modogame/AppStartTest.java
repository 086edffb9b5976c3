/*
 * Robolectric start-up tests against ApiServer running on the games data file. One test checks the
 * header, the title text, the GameFragment in the container, that launch set up the local cache
 * helper and Fresco, and that the feed shows a game page. The other checks that a second
 * setContentView throws and that the back button finishes the activity.
 */
package com.brarebex.modogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.TextView;

import com.brarebex.modogame.common.utils.LocalDataCacheUtils;
import com.brarebex.modogame.fragment.GameFragment;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherShowsTitleBarAndFeed() throws Exception {
        startServer("stubs/server/games.tsv");
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_header).getVisibility());
        assertEquals("魔多游戏", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GameFragment);
        // Launch alone must have set up both the cache helper and Fresco.
        assertTrue(LocalDataCacheUtils.isInited());
        assertTrue(Fresco.hasBeenInitialized());
        // Blocks until the feed pager holds a page titled Sky Courier, taken from the server's
        // data.
        waitForPage(activity, "Sky Courier");
    }

    @Test
    public void backButtonFinishesAndSetContentViewRefuses() throws Exception {
        startServer("stubs/server/games.tsv");
        MainActivity activity = launch();
        try {
            // fail throws AssertionError, which is not a RuntimeException, so the catch below
            // cannot swallow it.
            activity.setContentView(R.layout.activity_main);
            fail("setContentView must refuse");
        } catch (RuntimeException expected) {
        }

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
