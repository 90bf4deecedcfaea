/*
 * Relays a finished room history query to chat listeners. After the superclass records the
 * messages, notifyMessages queues a task on the client's UI dispatcher. Unless the request's
 * future was cancelled by the time that task runs, the task hands each chat listener the list, the
 * count and the values captured at construction.
 */
package com.taldelor.client;

import com.taldelor.TaldelorChatListener;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.net.request.ChatHistoryRequest;

import java.util.ArrayList;

final class ChatHistoryRequestImpl extends ChatHistoryRequest {

	final TaldelorClient client;
	final TaldelorTargetable target;
	/**
	 * Holds the message id exactly as the caller passed it, before TaldelorClient adds one for
	 * includeLastMsg. For example, a call with 500 sends 501 but still reports 500 here.
	 */
	final long startId;
	final boolean includeLastMsg;

	ChatHistoryRequestImpl(TaldelorClient client, TaldelorTargetable target,
			long lastMsgId, boolean includeLastMsg) {
		this.client = client;
		this.target = target;
		this.startId = lastMsgId;
		this.includeLastMsg = includeLastMsg;
	}

	@Override
	public final void notifyMessages(final ArrayList<TaldelorMessage> msgList,
			final int msgCount) {
		super.notifyMessages(msgList, msgCount);
		client.uiHandler.dispatch(new Runnable() {

			@Override
			public void run() {
				if (!getFuture().isCancelled()) {
					// Holding the list's monitor keeps add and remove calls, which lock the same
					// list, from changing it during the loop.
					synchronized (client.chatListeners) {
						for (TaldelorChatListener listener : client.chatListeners) {
							try {
								listener.onGetHistoryMessages(client.appKey,
										client.username, target, startId, msgList,
										includeLastMsg, msgCount);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
	}
}
