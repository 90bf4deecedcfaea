package com.taldelor.net;

import com.taldelor.TaldelorProgressListener;

import java.util.concurrent.FutureTask;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Completes with false when the task finishes, unless the task called set(true) first; the first
 * result set wins.
 */
public class TaldelorRequestFuture extends FutureTask<Boolean> {

	private boolean cancelled = false;
	private HttpRequestBase method;
	private TaldelorProgressListener progressListener;
	private int code;

	public TaldelorRequestFuture(Runnable runnable) {
		super(runnable, false);
	}

	public HttpRequestBase getMethod() {
		return method;
	}

	/**
	 * If cancel came before the request existed, abort it now. Both methods lock this object, so
	 * the abort is not missed.
	 */
	public synchronized void setMethod(HttpRequestBase method) {
		this.method = method;
		if (cancelled && method != null) {
			method.abort();
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		synchronized (this) {
			cancelled = true;
			if (method != null) {
				method.abort();
			}
		}
		return super.cancel(mayInterruptIfRunning);
	}

	public TaldelorProgressListener getProgressListener() {
		return progressListener;
	}

	private void setProgressListener(TaldelorProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public void set(Boolean ok) {
		super.set(ok);
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
