/*
 * Resolves view, layout and style ids from resource names at run time through
 * Resources.getIdentifier, within the app's own package.
 */
package com.brarebex.android.libs.ui;

import android.content.Context;

/**
 * Looks up the app's resource ids by name.
 */
public class ResUtils {

	private final Context mContext;

	private ResUtils(Context context) {
		// Keeping the application context means the helper never holds on to an Activity.
		mContext = context.getApplicationContext();
	}

	public static ResUtils getInstance(Context context) {
		return new ResUtils(context);
	}

	public int viewId(String name) {
		return id(name, "id");
	}

	public int layoutId(String name) {
		return id(name, "layout");
	}

	public int styleId(String name) {
		return id(name, "style");
	}

	private int id(String name, String type) {
		// getIdentifier returns 0 when no resource has that name and type.
		return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
	}
}
