/*
 * Fixed names for the app's storage directories, the video cache size limit and the database file.
 * The paths are relative and built with the platform separator, so on Unix-like systems
 * IMAGE_CACHE_DIR_NAME is examplestudio/modo_game/images/cache.
 */
package com.brarebex.modogame;

import java.io.File;

public class Config {

	public static final String APP_BASE_DIR_NAME = "examplestudio";
	
	/** start with {@link Config#APP_BASE_DIR_NAME}/${app_name} */
	public static final String IMAGE_DIR_NAME = APP_BASE_DIR_NAME + File.separator
			+ "modo_game" + File.separator + "images";
	public static final String VIDEO_DIR_NAME = APP_BASE_DIR_NAME + File.separator
	 		+ "modo_game" + File.separator + "videos";
	
	public static final String IMAGE_CACHE_DIR_NAME = IMAGE_DIR_NAME + File.separator + "cache";
	public static final String VIDEO_CACHE_DIR_NAME = VIDEO_DIR_NAME + File.separator + "cache";
	/**
	 * 80 * 1024 * 1024 = 83,886,080 bytes.
	 */
	public static final int DEFAULT_VIDEO_CACHE_SIZE = 80 * 1024 * 1024; //视频文件MAX总尺寸80MB

	/** sqlite database name */
	public static final String DATABASE_NAME = "modogame.db";
}
