/*
 * Sets up process-wide services when the application starts: the local data cache and settings
 * helpers first, then Fresco image loading. Fresco is initialized once with defaults and again
 * through initFresco with a pipeline whose main disk cache lives under the app's base local
 * location. That cache is size-capped according to free disk space, and it reports cache errors to
 * Umeng analytics.
 */
package com.brarebex.modogame;

import android.app.Application;
import android.content.Context;

import com.facebook.cache.common.CacheErrorLogger;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.brarebex.android.libs.file.IOUtil;
import com.brarebex.modogame.common.utils.LocalDataCacheUtils;
import com.brarebex.modogame.common.utils.SettingUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		LocalDataCacheUtils.init(this);
		SettingUtils.init(this);

		Fresco.initialize(this);

		initFresco(this);
	}

	/**
	 * Initialize the fresco. Do once in application and must be initialized
	 * before using it
	 */
	private void initFresco(Context context) {
		ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
				.setMainDiskCacheConfig(getMainDiskCacheConfig(context))
				.build();

		Fresco.initialize(this, config);
	}

	private static DiskCacheConfig getMainDiskCacheConfig(final Context context) {
		// The directory becomes the base location plus IMAGE_CACHE_DIR_NAME, and Fresco adds
		// image_cache under it, giving for example
		// base/examplestudio/modo_game/images/cache/image_cache.
		String cacheLocation = IOUtil.getBaseLocalLocation(context);
		final File file = new File(cacheLocation + File.separator
				+ Config.IMAGE_CACHE_DIR_NAME);
		// The caps step down with free space: 50 MB normally, 15 MB on low disk and 5 MB on very
		// low disk.
		return DiskCacheConfig.newBuilder(context)
				.setBaseDirectoryPath(file)
				.setBaseDirectoryName("image_cache")
				.setMaxCacheSize(50 * ByteConstants.MB)
				.setMaxCacheSizeOnLowDiskSpace(15 * ByteConstants.MB)
				.setMaxCacheSizeOnVeryLowDiskSpace(5 * ByteConstants.MB)
				.setCacheErrorLogger(new CacheErrorLogger() {
					@Override
					public void logError(CacheErrorCategory cacheErrorCategory,
							Class<?> clazz, String message, Throwable throwable) {
						// Each error sends two reports: one with the class name (or "null") and
						// the message, and one with the throwable itself.
						MobclickAgent.reportError(
								context,
								"class:"
										+ (clazz == null ? "null" : clazz
												.getName()) + " message:"
										+ message);
						MobclickAgent.reportError(context, throwable);
					}
				}).build();
	}
}
