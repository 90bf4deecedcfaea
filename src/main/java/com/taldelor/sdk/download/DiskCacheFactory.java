/*
 * Creates the folder at path, with any missing parents, and returns a DiskCache over it with the
 * given bounds.
 */
package com.taldelor.sdk.download;

import android.content.Context;

import java.io.File;

public class DiskCacheFactory {

	public static DiskCache open(Context context, String path, int maxEntries, long maxBytes, int version) {
		File dir = new File(path);
		dir.mkdirs();
		return new DiskCache(dir, maxEntries, maxBytes);
	}
}
