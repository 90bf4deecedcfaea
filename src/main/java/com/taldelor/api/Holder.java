package com.taldelor.api;

/**
 * Plain mutable record of kind, size, offset and data, with no checks between fields.
 */
public class Holder {

	public int kind;
	public int size;
	public int offset;
	public Object data;
}
