/*
 * Helpers for reading length-prefixed strings and byte blocks out of byte arrays, converting text
 * to UTF-8, turning null into empty, and checking input text length.
 */
package com.taldelor.sdk.download;

import android.text.TextUtils;

import com.taldelor.audio.PcmBuffer;
import com.taldelor.utils.StringUtil;

import java.io.UnsupportedEncodingException;

public class ByteStrings {
	static String CHARSET = "utf-8";

	/**
	 * record[0] is the length and the bytes after it are decoded; the byte is signed, so lengths
	 * run from 0 to 127.
	 */
	public static String readPrefixedString(byte[] record) {
		if (record == null)
			return null;
		int length = record[0];
		byte[] bytes = new byte[length];
		System.arraycopy(record, 1, bytes, 0, length);
		return StringUtil.getString(bytes);
	}
	
	/**
	 * Same layout at any offset: {3, 'a', 'b', 'c'} at offset 0 gives "abc". Returns "" only if
	 * UTF-8 is unsupported.
	 */
	public static String readStringAt(byte[] data, int offset) {
		if (data == null)
			return null;
		try {
			int length = data[offset];
			return new String(data, offset + 1, length, CHARSET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static byte[] readBytesAt(byte[] data, int offset, int count) {
		if (data == null)
			return null;
		// Two length bytes follow the byte at offset, and the data starts three bytes after
		// offset.
		int length = PcmBuffer.bytesToShort(data[offset + 1], data[offset + 2]);
		byte[] bytes = new byte[length];
		System.arraycopy(data, offset + 3, bytes, 0, length);
		return bytes;
	}

	public static byte[] toBytes(String content) {
		if (content == null) {
			content = "";
		}
		try {
			return content.getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String nullToEmpty(String input) {
		return input == null ? "" : input;
	}

	public static CharSequence nullToEmptySequence(CharSequence sequence) {
		return sequence == null ? "" : sequence;
	}

	public static String[] split(String source, String delim) {
		return source.split(delim);
	}

	/**
	 * Checks only for exactly 11 characters, not whether they are digits.
	 */
	public static boolean isPhoneNumber(CharSequence sequence) {
		return !TextUtils.isEmpty(sequence) && sequence.length() == 11;
	}

	/**
	 * Likewise checks only for exactly 4 characters.
	 */
	public static boolean isFourDigitCode(CharSequence sequence) {
		return !TextUtils.isEmpty(sequence) && sequence.length() == 4;
	}

	
}
