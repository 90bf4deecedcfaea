/*
 * UTF-8 conversions between strings and bytes, plus helpers for null and empty strings.
 */
package com.taldelor.utils;

import java.nio.charset.Charset;

/**
 * UTF-8 conversions between text and bytes.
 */
public final class StringUtil {

	private static final Charset UTF8 = Charset.forName("utf-8");

	public static String getString(byte[] data) {
		// Null in gives null out; the range form below has no such check.
		return data == null ? null : new String(data, UTF8);
	}

	public static String getString(byte[] data, int offset, int length) {
		return new String(data, offset, length, UTF8);
	}

	public static byte[] getBytes(String text) {
		return text.getBytes(UTF8);
	}

	public static boolean isEmpty(String text) {
		// Only null or zero length counts as empty; " " does not.
		return text == null || text.length() == 0;
	}

	public static String escapeNull(String text) {
		// Null becomes "", and any other string is returned as it is.
		return text == null ? "" : text;
	}
}
