/*
 * A Handler-style contract for delivering, handling and scheduling Messages, and for running a
 * Runnable.
 */
package com.taldelor.api;

import android.os.Message;

public interface MessageDispatcher {

	void dispatchMessage(Message msg);

	void handleMessage(Message msg);

	boolean sendMessageAtTime(Message msg, long time);

	void dispatch(Runnable r);
}
