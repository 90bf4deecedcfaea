/*
 * Reports a user lookup result to user listeners. notifyResult lets the superclass handle the
 * result first, then queues onGetUser calls on the client's UI dispatcher. The cancellation check
 * runs inside the queued task, so a cancel made before it runs suppresses every call.
 */
package com.taldelor.client;

import com.taldelor.TaldelorUserListener;
import com.taldelor.api.RequestSender;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.net.request.UserInfoRequest;

final class UserInfoRequestImpl extends UserInfoRequest {
	final TaldelorClient client;

	UserInfoRequestImpl(TaldelorClient client, RequestSender sender) {
		super(sender);
		this.client = client;
	}

	@Override
	public final void notifyResult(final TaldelorUser user, final int resultCode) {
		super.notifyResult(user, resultCode);
		client.uiHandler.dispatch(new Runnable() {
			@Override
			public void run() {
				if (!getFuture().isCancelled()) {
					for (TaldelorUserListener listener : client.userListeners) {
						try {
							listener.onGetUser(client.appKey,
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
