/*
 * Passes the result of a profile change to user listeners. setResultCode lets the superclass
 * record the result, then queues a task on the client's UI dispatcher. That task calls
 * onModifyUser on each user listener unless the request's future was cancelled before it ran.
 */
package com.taldelor.client;

import com.taldelor.TaldelorUserListener;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.net.request.ModifyUserRequest;

final class ModifyUserRequestImpl extends ModifyUserRequest {
	final TaldelorClient client;

	ModifyUserRequestImpl(TaldelorClient client) {
		this.client = client;
	}

	@Override
	protected final void setResultCode(final TaldelorUser user,
			final int resultCode) {
		super.setResultCode(user, resultCode);
		client.uiHandler.dispatch(new Runnable() {
			@Override
			public void run() {
				// getFuture() must already be set; TaldelorClient sets it under the request's lock
				// right after sending.
				if (!getFuture().isCancelled()) {
					for (TaldelorUserListener listener : client.userListeners) {
						try {
							listener.onModifyUser(client.appKey,
									client.username, user, resultCode);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
}
