package com.garvivia;

import android.content.Context;

import java.io.File;

/**
 * Where ImageLoader keeps the downloaded images: one file a URL in the app's cache folder.
 */
public class FileCache {

	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = context.getCacheDir();
		cacheDir.mkdirs();
	}

	public File getFile(String url) {
		// The file name is the URL's hashCode in decimal, which may be negative.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
