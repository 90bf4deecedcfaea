/*
 * Wall-clock time in milliseconds since the epoch, from System.currentTimeMillis.
 */
package com.taldelor.utils;

public final class Clock {

	public static long currentTime() {
		return System.currentTimeMillis();
	}
}
