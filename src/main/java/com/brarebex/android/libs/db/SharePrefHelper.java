/*
 * Each getInstance call builds a new wrapper over the named file in private mode. Every setter
 * writes one key and commits it at once, and every getter returns the given default when the key
 * is absent.
 */
package com.brarebex.android.libs.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one SharedPreferences file, named at getInstance.
 */
public class SharePrefHelper {

	private final SharedPreferences mPref;

	private SharePrefHelper(SharedPreferences pref) {
		mPref = pref;
	}

	public static SharePrefHelper getInstance(Context context, String name) {
		return new SharePrefHelper(context.getSharedPreferences(name, Context.MODE_PRIVATE));
	}

	public void setPref(String key, String value) {
		// commit writes synchronously before returning, so the next getPref on the same file
		// already sees the value.
		mPref.edit().putString(key, value).commit();
	}

	public void setPref(String key, boolean value) {
		mPref.edit().putBoolean(key, value).commit();
	}

	public String getPref(String key, String defValue) {
		return mPref.getString(key, defValue);
	}

	public boolean getPref(String key, boolean defValue) {
		return mPref.getBoolean(key, defValue);
	}
}
