/*
 * Fills the base activity's hooks with the main layout, and in initWidgets sets the title and puts
 * a GameFragment in the container. initData and initWidgetsActions are left empty.
 */
package com.brarebex.modogame;

import com.brarebex.modogame.base.BaseActionBarActivity;
import com.brarebex.modogame.fragment.GameFragment;

/**
 * The launcher: the title bar with the app's name over the game feed.
 */
public class MainActivity extends BaseActionBarActivity {

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initWidgets() {
        setTopTitle(R.string.app_name);
        // replace rather than add removes whatever fragment already sits in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new GameFragment()).commit();
    }

    @Override
    protected void initWidgetsActions() {
    }
}
