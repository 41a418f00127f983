/*
 * Configures the process-wide image loader with in-memory caching as its default display option;
 * initImg has to run before the loader displays any image.
 */
package com.dq.itopic.manager;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImgManager {
	private Context context;

	public ImgManager(Context context) {
		this.context = context;
	}

	/**
	 * ImageLoader.getInstance() is shared across the app, so this configuration applies to every
	 * caller.
	 */
	public void initImg() {
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(options).build());
	}
}
