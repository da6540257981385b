package com.elvalio.itelmobiledialer.asyncloading;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of the profile picture thumbnails that ImageLoader shows, keyed by number.
 */
public class ImageCache {

	private LruCache<String, Bitmap> memoryCache;

	/**
	 * The cache takes an eighth of the device's memory class. uniqueName only names the cache: a
	 * memory cache needs no folder.
	 */
	public static class CacheParams {
		public int memCacheSize;

		public CacheParams(Context context, String uniqueName) {
			memCacheSize = 1024 * 1024 * ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / 8;
		}
	}

	public ImageCache(CacheParams cacheParams) {
		// sized in bytes, so large pictures push out more entries
		memoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		memoryCache.put(key, bitmap);
	}

	public void clearCache() {
		memoryCache.evictAll();
	}
}
