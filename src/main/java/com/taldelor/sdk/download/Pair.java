/*
 * Mutable holder of two public values, both null until set.
 */
package com.taldelor.sdk.download;

public class Pair<Key, Value> {
	public Key first;
	public Value second;
}
