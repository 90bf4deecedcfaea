/*
 * Checks the code each request class leaves on its future for a given response body or transport
 * error, calling onResponse or onError directly with no network.
 */
package com.taldelor.net.request;

import static org.junit.Assert.assertEquals;

import com.taldelor.bean.TaldelorUser;
import com.taldelor.net.TaldelorRequestFuture;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class RequestStatusTest {

	/** The code a request leaves on its future for the body (null: a transport error). */
	private static int code(TaldelorBaseRequest request, String body) {
		request.setFuture(new TaldelorRequestFuture(() -> {
		}));
		if (body == null) {
			// Here 404 is a transport error, which the tests expect as code 5, unlike a body
			// carrying status 404.
			request.onError(404);
		} else {
			// The length passed is the string length, which equals the byte count only because the
			// bodies are ASCII.
			request.onResponse(new ByteArrayInputStream(body.getBytes()), body.length());
		}
		return request.getFuture().getCode();
	}

	private static UserInfoRequest userInfo() {
		UserInfoRequest request = new UserInfoRequest(null);
		request.bindUser(new TaldelorUser("someone"));
		return request;
	}

	@Test
	public void serverStatusesMapToSdkCodes() {
		// Pairs of server status and expected code; a body with status 404 gives 9999.
		int[][] statuses = { { 310, 8 }, { 300, 2 }, { 500, 9 }, { 404, 9999 } };
		for (int[] status : statuses) {
			String body = "{\"status\":" + status[0] + "}";
			assertEquals(status[1], code(new RoomListRequest(), body));
			assertEquals(status[1], code(userInfo(), body));
			assertEquals(status[1], code(new ModifyUserRequest(), body));
			assertEquals(status[1], code(new ReportRequest(), body));
		}
	}

	@Test
	public void transportAndBodyErrors() {
		assertEquals(5, code(new RoomListRequest(), null));
		assertEquals(5, code(userInfo(), null));
		assertEquals(5, code(new ModifyUserRequest(), null));
		assertEquals(5, code(new ReportRequest(), null));
		assertEquals(5, code(new ChatHistoryRequest(), null));
		assertEquals(9999, code(new RoomListRequest(), ""));
		assertEquals(9999, code(userInfo(), "{\"status\":200}"));
		assertEquals(9999, code(new ReportRequest(), "not json"));
		assertEquals(9999, code(new ModifyUserRequest(), "not json"));
		// ChatHistoryRequest reports 5 both for an unreadable body and for status 310, where the
		// other requests report 9999 or 8.
		assertEquals(5, code(new ChatHistoryRequest(), "not json"));
		assertEquals(5, code(new ChatHistoryRequest(), "{\"status\":310}"));
	}
}
