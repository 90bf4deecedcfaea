package com.taldelor.sdk.download;

import android.content.Context;
import android.view.View;

import com.taldelor.Taldelor;
import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorUserListener;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.sdk.SdkManager;

import java.util.HashMap;

/**
 * Fetches each user's profile (nickname, icon) once through the signed-in user's API and keeps it.
 */
public class SessionManager implements TaldelorUserListener {

	private static SessionManager instance;
	private HashMap<String, TaldelorUser> users = new HashMap<String, TaldelorUser>();
	private HashMap<String, Request> loading = new HashMap<String, Request>();

	/**
	 * What a load calls back with: the view passed to load, the loaded user, and DefaultUriListener
	 * when the user was already kept; a user fetched later comes with no listener, on which
	 * UserGridAdapter rebinds its rows, and they find the user kept.
	 */
	public static class Request {
		public View view;
		public TaldelorUser user;
		public UriListener listener;
		ResultCallback<Request> callback;

		Request(View view, TaldelorUser user, UriListener listener, ResultCallback<Request> callback) {
			this.view = view;
			this.user = user;
			this.listener = listener;
			this.callback = callback;
		}
	}

	public static synchronized SessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	/**
	 * Calls back at once for a kept user; otherwise asks the server, and calls back once its answer
	 * arrives (for the latest load of that user).
	 */
	public void load(TaldelorUser user, ResultCallback<Request> callback, View view) {
		// Users are kept by username; a kept user is called back at once, on the caller's thread.
		TaldelorUser loaded = users.get(user.getUsername());
		if (loaded != null) {
			callback.onResult(new Request(view, loaded, new DefaultUriListener(), callback), null);
			return;
		}
		// Only the first load of a user asks the server; a later load replaces the waiting
		// request, so only the latest callback fires.
		boolean asked = loading.containsKey(user.getUsername());
		loading.put(user.getUsername(), new Request(view, null, null, callback));
		if (!asked) {
			// SdkManager.currentUser must already be set, as the chat activity does in onCreate.
			TaldelorAPI api = Taldelor.getInstance().makeTaldelorAPIForUser(SdkManager.currentUser.getUsername());
			api.addUserListener(this);
			api.getUserInfo(new TaldelorUser(user.getUsername()));
		}
	}

	@Override
	public void onGetUser(String appKey, String username, TaldelorUser user, int status) {
		// A failed answer still drops the waiting request, so the next load asks the server again.
		Request request = loading.remove(user.getUsername());
		if (request != null && status == 0) {
			users.put(user.getUsername(), user);
			request.user = user;
			request.callback.onResult(request, null);
		}
	}

	@Override
	public void onModifyUser(String appKey, String username, TaldelorUser user, int status) {
	}

	@Override
	public void onGagged(String appKey, String username, TaldelorUser user, boolean isGag, TaldelorRoom room) {
	}

	@Override
	public void onReport(String appKey, String username, TaldelorUser user, int status) {
	}
}
