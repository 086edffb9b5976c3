/*
 * Stand-in for the feedback screen, which lies outside this project: an empty activity.
 */
package com.brarebex.android.feedback;

import android.app.Activity;

public class ConversationActivity extends Activity {
}
