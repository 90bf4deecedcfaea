/*
 * Callbacks a network layer drives for a request: readiness check, start, body handling, error and
 * finish.
 */
package com.taldelor.net.request;

import java.io.InputStream;

public abstract interface ResponseHandler
{

	public abstract boolean isReady();

	public abstract boolean onResponse(InputStream isr, long length);

	public abstract void onStart();

	public abstract void onError(int error);

	public abstract void onFinish();
}
