package com.brarebex.modogame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start in its host (README): the API stand-in on this machine, unless
 * -Dmodogame.api.endpoint names a server, then the launcher; prints what the screen shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        if (System.getProperty("modogame.api.endpoint") == null) {
            startServer("stubs/server/games.tsv");
        }
        MainActivity activity = launch();
        waitFor("the feed", () -> ((ViewGroup) activity.findViewById(R.id.view_pager_game)).getChildCount() > 0
                || activity.findViewById(R.id.swipe_refresh_layout_emptyView).getVisibility() == View.VISIBLE);
        print(activity.getWindow().getDecorView(), "");
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "text";
            System.out.println(indent + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // Of the pager's pages only the one on screen.
                boolean pager = group.getId() == R.id.view_pager_game;
                if (!pager || child.getTop() == group.getScrollY()) {
                    print(child, pager ? indent + "  " : indent);
                }
            }
        }
    }
}
