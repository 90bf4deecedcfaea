/*
 * Stores byte arrays in one file per key, named by the key in hex. put writes the file and then
 * trims the folder, and get reads a whole file back. trim drops files oldest first by
 * last-modified time until both the count and the total size are within bounds. Every public
 * method is synchronized on the instance, so a put and its trim never interleave with another put
 * or get.
 */
package com.taldelor.sdk.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * One file per entry under its folder; the oldest entries go once the count or the byte size
 * passes its bound.
 */
public class DiskCache {
	private File dir;
	private int maxEntries;
	private long maxBytes;

	DiskCache(File dir, int maxEntries, long maxBytes) {
		this.dir = dir;
		this.maxEntries = maxEntries;
		this.maxBytes = maxBytes;
	}

	public synchronized void put(long key, byte[] data) throws IOException {
		// Name is the key in lower-case hex, so 255 becomes "ff"; a second put under the same key
		// overwrites that file.
		FileOutputStream out = new FileOutputStream(new File(dir, Long.toHexString(key)));
		try {
			out.write(data);
		} finally {
			out.close();
		}
		trim();
	}

	public synchronized byte[] get(long key) throws IOException {
		File file = new File(dir, Long.toHexString(key));
		if (!file.exists()) {
			// A key with no file gives null rather than an empty array.
			return null;
		}
		// The array takes the file's full length as an int, and the loop below fills it from
		// however many reads it takes.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				read += in.read(data, read, data.length - read);
			}
		} finally {
			in.close();
		}
		return data;
	}

	private void trim() {
		File[] files = dir.listFiles();
		long total = 0;
		for (File file : files) {
			total += file.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Deletes from the oldest while too many files remain or the total is too big. With 5
		// files and maxEntries 3, the two oldest go first; deleting then goes on while total >
		// maxBytes. A single file larger than maxBytes takes every file with it, including the one
		// just written.
		for (int i = 0; i < files.length && (files.length - i > maxEntries || total > maxBytes); i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
