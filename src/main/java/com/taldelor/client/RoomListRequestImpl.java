/*
 * Forwards a fetched page of rooms to room listeners through the client's UI dispatcher, after the
 * superclass has seen them. Nothing is reported if the request's future was cancelled before the
 * task runs.
 */
package com.taldelor.client;

import com.taldelor.TaldelorRoomListener;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.net.request.RoomListRequest;

import java.util.List;

final class RoomListRequestImpl extends RoomListRequest {

	final TaldelorClient client;
	/**
	 * Holds the page number as the caller gave it, while the request itself carries this value
	 * shifted left by 4.
	 */
	final int pageNum;

	RoomListRequestImpl(TaldelorClient client, String username, int pageNum) {
		this.client = client;
		this.pageNum = pageNum;
	}

	@Override
	public final void notifyRooms(final List<TaldelorRoom> rooms, final int code) {
		super.notifyRooms(rooms, code);
		client.uiHandler.dispatch(new Runnable() {
			@Override
			public void run() {
				if (!getFuture().isCancelled()) {
					for (TaldelorRoomListener listener : client.roomListeners) {
						try {
							listener.onGetRoomList(client.appKey,
									client.username, pageNum,
									rooms, code);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

}
