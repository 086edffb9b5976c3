/*
 * A FragmentActivity whose getContext returns the activity itself as a Context.
 */
package com.brarebex.modogame.base;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

public class RootActivity extends FragmentActivity {

    public Context getContext() {
        return this;
    }
}
