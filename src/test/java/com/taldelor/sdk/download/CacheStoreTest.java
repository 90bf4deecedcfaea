/*
 * Stores a five-byte blob in the shared CacheStore under an image URL and reads it back. The blob
 * is the part of data from offset to the end, and a key that was never stored gives null.
 */
package com.taldelor.sdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

	@Test
	public void storesAndFindsBlobsByKey() {
		Context context = RuntimeEnvironment.getApplication();
		CacheStore store = CacheStore.getInstance();
		byte[] blob = { 1, 2, 3, 4, 5 };
		store.put(context, CacheStore.IMAGE_TYPE, "http://host/a.png", blob);

		CacheStore.CacheResult found = store.get(context, CacheStore.IMAGE_TYPE, "http://host/a.png");
		assertArrayEquals(blob, Arrays.copyOfRange(found.data, found.offset, found.data.length));
		assertNull(store.get(context, CacheStore.IMAGE_TYPE, "http://host/b.png"));
	}
}
