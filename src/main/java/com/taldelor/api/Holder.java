package com.taldelor.api;

/**
 * Plain mutable record of kind, connect and read timeouts and data, with no checks between fields.
 */
public class Holder {

	public int kind;
	public int connectTimeout;
	public int readTimeout;
	public Object data;
}
