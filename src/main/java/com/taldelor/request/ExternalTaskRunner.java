/*
 * Implements MessageDispatcher on one scheduled worker thread, so dispatched runnables and timed
 * messages run one at a time, in order. A message runs its callback if it has one; otherwise it
 * goes to handleMessage, which does nothing here.
 */
package com.taldelor.request;

import android.os.Message;
import android.os.SystemClock;

import com.taldelor.api.MessageDispatcher;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs dispatched work in order on its own thread, for a setup without an Android looper.
 */
public final class ExternalTaskRunner implements MessageDispatcher {

	/**
	 * Single thread for every task this runner gets, so no two dispatched tasks ever overlap.
	 */
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	@Override
	public final void dispatchMessage(Message msg) {
		if (msg.getCallback() != null) {
			msg.getCallback().run();
		} else {
			handleMessage(msg);
		}
	}

	@Override
	public final void handleMessage(Message msg) {
	}

	@Override
	public final boolean sendMessageAtTime(final Message msg, long time) {
		// The time is absolute uptime, so it becomes a delay: a time 500 ms after
		// SystemClock.uptimeMillis() waits 500 ms, and a time already past is clamped to 0 and
		// runs at once.
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				dispatchMessage(msg);
			}
		}, Math.max(0, time - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
		return true;
	}

	@Override
	public final void dispatch(Runnable r) {
		executor.execute(r);
	}
}
