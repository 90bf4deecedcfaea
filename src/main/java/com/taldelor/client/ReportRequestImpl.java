/*
 * Delivers the outcome of a report to user listeners. After the superclass stores the code, a task
 * on the client's UI dispatcher calls onReport with the user kept from construction, unless the
 * future was cancelled first.
 */
package com.taldelor.client;

import com.taldelor.TaldelorUserListener;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.net.request.ReportRequest;

final class ReportRequestImpl extends ReportRequest {

	final TaldelorClient client;
	final TaldelorUser user;

	ReportRequestImpl(TaldelorClient client, TaldelorUser user) {
		this.client = client;
		this.user = user;
	}

	@Override
	public final void setResultCode(final int resultCode) {
		super.setResultCode(resultCode);
		client.uiHandler.dispatch(new Runnable() {
			@Override
			public void run() {
				if (!getFuture().isCancelled()) {
					for (TaldelorUserListener listener : client.userListeners) {
						try {
							listener.onReport(client.appKey,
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
