/*
 * Stores and fetches byte blobs in per-type disk caches keyed by a 64-bit CRC of the type and key.
 * put prefixes the payload with the key bytes before saving it under the hash; get reads the blob
 * back and accepts it only if that prefix matches, returning it with the payload offset.
 * CacheBackend opens one DiskCache per directory under the app's cache dir and reuses it, and both
 * methods lock on it.
 */
package com.taldelor.sdk.download;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class CacheStore {
	public static final String IMAGE_TYPE = "image";
    
	private static final long CRC_POLY = -7661587058870466123L;
	private static final long CRC_MASK = 0xFFFFFFFFFFFFFFFFL;
	public static final String DATA_DIR = Environment
			.getDataDirectory() + "/taldelor";
	public static final String EXTERNAL_DIR = Environment
			.getExternalStorageDirectory() + "/taldelor";
	private static long[] CRC_TABLE = new long[256];

	// Lookup table for the 64-bit CRC used to hash cache keys.
	static {
		for (int i = 0; i < 0x100; i++) {
			long value = i;
			for (int j = 0; j < 8; j++) {
				value = value >> 1 ^ ((value & 1) != 0 ? CRC_POLY : 0);
			}
			CRC_TABLE[i] = value;
		}
	}

	public static class CacheResult {
		public byte[] data;
		public int offset;

		public CacheResult(byte[] data, int offset) {
			this.data = data;
			this.offset = offset;
		}
	}

	private static HashMap<String, CacheStore> instances = new HashMap<String, CacheStore>();
	private CacheBackend cacheBackend = new CacheBackend();

	private CacheStore() {
		cacheBackend = new CacheBackend();
	}

	/**
	 * Every call uses the same map key, so all callers share one store created on first use.
	 */
	public static CacheStore getInstance() {
		synchronized (instances) {
			CacheStore store = instances.get("");
			if (store == null) {
				store = new CacheStore();
			}
			instances.put("", store);
			return store;
		}
	}

	private class CacheBackend {
		private HashMap<String, DiskCache> internalCaches = new HashMap<String, DiskCache>();
		private HashMap<String, DiskCache> externalCaches = new HashMap<String, DiskCache>();

		public CacheBackend() {
		}

		/**
		 * Returns false, so getCache always opens a directory under the app's cache dir.
		 */
		private boolean isExternal() {
			return false;
		}

		public DiskCache getCache(Context context, String type) {
			if (isExternal()) {
				return openCache(context, EXTERNAL_DIR + "/" + type, externalCaches);
			} else {
				return openCache(context, context.getCacheDir()
						.toString() + "/" + type, internalCaches);
			}
		}

		/**
		 * Opens a DiskCache for a path once and returns that same object on later calls.
		 */
		private synchronized DiskCache openCache(Context context, String path,
				HashMap<String, DiskCache> map) {
			DiskCache cache = map.get(path);
			if (cache == null) {
				cache = DiskCacheFactory.open(context, path, 5000, 100 * 1024 * 1024,
						0);
				map.put(path, cache);
			}
			return cache;
		}
	}

	/**
	 * Null data is ignored and IOException is dropped, so a failed write just leaves no entry.
	 * With type "image" and key "a" the key is 12 bytes, and the blob is 12 plus the data length.
	 */
	public void put(Context context, String type, String key, byte[] data) {
		if (data == null)
			return;
		byte[] keyBytes = buildKey(type, key);
		long keyhash = crc64(keyBytes);
		// The stored blob starts with the key bytes so lookups can verify it.
		ByteBuffer buffer = ByteBuffer.allocate(keyBytes.length + data.length);
		buffer.put(keyBytes);
		buffer.put(data);
		synchronized (cacheBackend) {
			try {
				cacheBackend.getCache(context, type).put(keyhash, buffer.array());
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns null for a null key, a miss, any read error, or a blob whose prefix belongs to
	 * another key, as when two keys share a hash. Otherwise data is the whole blob and offset is
	 * where the payload starts.
	 */
	public CacheResult get(Context context, String type, String key) {
		if (key == null)
			return null;
		CacheResult result = null;
		byte[] keyBytes = buildKey(type, key);
		long keyhash = crc64(keyBytes);
		byte[] response = null;
		try {
			synchronized (cacheBackend) {
				DiskCache cache = cacheBackend.getCache(context, type);
				response = cache.get(keyhash);
			}
		} catch (Exception e) {
		}
		if (response != null) {
			int headerSize = keyBytes.length;
			if (!prefixMatches(keyBytes, response)) {
				return null;
			}
			result = new CacheResult(response, headerSize);
		}
		return result;
	}

	private static byte[] buildKey(String type, String key) {
		return toUtf16Bytes(type + "" + key);
	}

	private static boolean prefixMatches(byte[] pattern, byte[] data) {
		int pl = pattern.length;
		if (data.length < pl)
			return false;
		for (int i = 0; i < pl; ++i) {
			if (pattern[i] != data[i])
				return false;
		}
		return true;
	}

	/**
	 * Null or empty text gives 0 rather than the CRC of no bytes.
	 */
	public static final long hashString(String data) {
		if (data == null || data.length() == 0) {
			return 0;
		}
		return crc64(toUtf16Bytes(data));
	}

	/**
	 * Each byte picks a table entry by the low byte of c XOR that byte, and c is shifted right 8
	 * and XORed with it. It starts from all ones with no final XOR, so an empty array returns that
	 * start value.
	 */
	public static final long crc64(byte[] data) {
		long c = CRC_MASK;
		for (int i = 0, n = data.length; i < n; i++) {
			c = CRC_TABLE[(int) ((c ^ data[i]) & 0xFF)] ^ (c >> 8);
		}
		return c;
	}

	/**
	 * Two bytes per char, low byte first: 'A' (0x41) becomes 0x41, 0x00.
	 */
	public static byte[] toUtf16Bytes(String data) {
		byte[] output = new byte[data.length() * 2];
		char[] chars = data.toCharArray();
		int index = 0;
		for (char c : chars) {
			output[index++] = (byte) (c & 0xff);
			output[index++] = (byte) (c >> 8);
		}
		return output;
	}
}
