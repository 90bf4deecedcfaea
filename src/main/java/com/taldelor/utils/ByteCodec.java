package com.taldelor.utils;

import android.util.Base64;

/**
 * Message bytes travel in the history API as Base64 text.
 */
public final class ByteCodec {

	/**
	 * DEFAULT accepts line breaks in the text; text that is not valid Base64 makes Android's
	 * decoder throw IllegalArgumentException.
	 */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
