/*
 * Shows short-duration toasts from either a literal message or a string resource id, using the
 * given context.
 */
package com.brarebex.android.libs.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	public static void showToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context ctx, int msgId) {
		Toast.makeText(ctx, msgId, Toast.LENGTH_SHORT).show();
	}
}
