/*
 * Callback that receives a result together with a Throwable for one operation.
 */
package com.taldelor.sdk.download;

public abstract interface ResultCallback<T> {
	public abstract void onResult(T result, Throwable exception);
}
