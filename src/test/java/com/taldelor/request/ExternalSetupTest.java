/*
 * Checks requests made under the external system setting. The first test drives room list, user
 * info and profile change for a logged-in user and checks that the callbacks avoid the main
 * looper's thread. The second sends a room list request straight through RequestManager to a
 * refused port and to a silent one, and expects code 5 from both.
 */
package com.taldelor.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;

import com.taldelor.Chat;
import com.taldelor.Taldelor;
import com.taldelor.TaldelorAPI;
import com.taldelor.api.RequestSender;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.net.TaldelorRequestFuture;
import com.taldelor.net.request.RoomListRequest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalSetupTest {

	@Test
	public void roomListAndUserInfoGoThroughRequestManager() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("system", "external");
		settings.setProperty(Taldelor.PRO_APP_KEY, Chat.APP_KEY);
		Chat.start(settings);
		Chat chat = new Chat();
		TaldelorAPI joe = chat.login("joe")[0];
		joe.getRoomList(0);
		assertEquals(3, ((List<?>) chat.next("onGetRoomList", "joe", 0)[3]).size());
		joe.getUserInfo(new TaldelorUser("joe"));
		TaldelorUser user = (TaldelorUser) chat.next("onGetUser", "joe", 0)[2];
		assertEquals("joe", user.getNickName());
		joe.modifyUserInfo(user, null);
		chat.next("onModifyUser", "joe", 0);
		chat.login("ann&bob");
		joe.getUserInfo(new TaldelorUser("ann&bob"));
		// The '&' in the name must come back unchanged as the nickname.
		assertEquals("ann&bob", ((TaldelorUser) chat.next("onGetUser", "joe", 0)[2]).getNickName());
		// on the SDK's own thread, not the main one
		assertFalse(chat.threads.contains(Looper.getMainLooper().getThread()));
		chat.logoutAll();
	}

	@Test
	public void refusedAndSilentServersReportAnError() throws Exception {
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Closing at once leaves a port with nothing listening, so the connection is refused.
		// `silent` listens but never accepts or answers, so only the 500 ms timeouts end that
		// request.
		refusing.close();
		RequestSender manager = RequestManager.create("joe");
		manager.setKey(new byte[0]);
		for (ServerSocket server : new ServerSocket[] { refusing, silent }) {
			RoomListRequest request = new RoomListRequest();
			TaldelorRequestFuture future;
			// Sending and setFuture happen under the request's monitor, so code that locks the
			// request cannot see it between the two steps.
			synchronized (request) {
				future = manager.sendToUrlWithTimeouts(request, "http://127.0.0.1:" + server.getLocalPort() + "/", 500, 500);
				request.setFuture(future);
			}
			future.get(10, TimeUnit.SECONDS);
			assertEquals(5, future.getCode());
		}
		silent.close();
	}
}
