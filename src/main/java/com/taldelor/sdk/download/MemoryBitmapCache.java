/*
 * Keeps bitmaps by key through soft references, so the garbage collector may free them under
 * memory pressure.
 */
package com.taldelor.sdk.download;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class MemoryBitmapCache {
	HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	public synchronized void put(String key, Bitmap bitmap) {
		cache.put(key, new SoftReference<Bitmap>(bitmap));
	}
	/**
	 * Returns null both for unknown keys and for bitmaps already collected.
	 */
	public Bitmap get(String key) {
		SoftReference<Bitmap> ref = cache.get(key);
		return ref == null || ref.get() == null ? null
				: ref.get();
		}
	public void clear() {
		cache.clear();
	}
}
