/*
 * Static methods that pass each call to the android.util.Log method of the matching level. tag()
 * swaps a null or empty tag for the one stored by init, so callers may pass "" and still get a
 * named tag.
 */
package com.taldelor.utils;

import android.util.Log;

import com.taldelor.api.ContextProvider;

/**
 * android.util.Log underneath; an empty tag is replaced by the one given to init.
 */
public final class AppLog {

	/**
	 * Empty until init runs, so before then an empty tag stays empty.
	 */
	private static String tag = "";

	public static void init(ContextProvider environment, String defaultTag) {
		tag = defaultTag;
	}

	private static String tag(String t) {
		// tag(null) and tag("") give the init tag; a tag such as "Chat" passes through unchanged.
		return t == null || t.length() == 0 ? tag : t;
	}

	public static void debug(String t, String msg) {
		Log.d(tag(t), msg);
	}

	public static void log(String t, String msg) {
		// log writes at verbose level, below debug.
		Log.v(tag(t), msg);
	}

	public static void info(String t, String msg) {
		Log.i(tag(t), msg);
	}

	public static void warn(String t, String msg) {
		Log.w(tag(t), msg);
	}

	public static void error(String t, String msg) {
		Log.e(tag(t), msg);
	}

	public static void e(String t, String msg) {
		Log.e(tag(t), msg);
	}

	public static void e(String t, String msg, Throwable tr) {
		Log.e(tag(t), msg, tr);
	}
}
