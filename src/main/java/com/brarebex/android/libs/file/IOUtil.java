package com.brarebex.android.libs.file;

import android.content.Context;

public class IOUtil {

	/**
	 * Base folder for the app's own files: the external files folder when there is one, else the
	 * internal files folder.
	 */
	public static String getBaseLocalLocation(Context context) {
		java.io.File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath();
	}
}
