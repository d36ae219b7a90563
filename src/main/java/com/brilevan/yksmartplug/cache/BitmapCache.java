package com.brilevan.yksmartplug.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * 图片内存缓存: one LRU cache of up to 1/8 of the heap, shared by Volley's ImageLoader and the
 * image views.
 */
public class BitmapCache implements ImageLoader.ImageCache {

	private static BitmapCache mInstance;

	private LruCache<String, Bitmap> mCache;

	private BitmapCache() {
		// Sized in KB to match sizeOf; a 256 MB heap gives 32768 KB.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mCache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Must use the same unit as maxSize; a bitmap under 1 KB counts as 0.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Synchronized so only one cache is ever created.
	 */
	public static synchronized BitmapCache getInstace() {
		if (mInstance == null) {
			mInstance = new BitmapCache();
		}
		return mInstance;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
