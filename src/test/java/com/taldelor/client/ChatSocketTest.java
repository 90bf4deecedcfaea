/*
 * Exercises the SDK's socket-side calls against the shared ChatServer through the Chat rule: login
 * and its failure codes, entering and leaving rooms, paged room user lists, room and private
 * messages, gagging, mic sessions, the crash reporter's preference, and calls made while offline.
 * Each test logs users in with chat.login or chat.inRoom and waits on recorded callbacks by user
 * and status. The login port and page size are settings of singletons shared across tests, so
 * tests that change them set them back before ending.
 */
package com.taldelor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldelor.Chat;
import com.taldelor.Taldelor;
import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorStatusCode;
import com.taldelor.audio.VoiceEffect;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.crash.CrashReporter;
import com.taldelor.server.ChatServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatSocketTest {
	@Rule
	public Chat chat = new Chat();
	private TaldelorRoom lobby = new TaldelorRoom(7);

	@Test
	public void logsInAndOut() {
		TaldelorAPI alice = chat.login("alice")[0];
		assertTrue(alice.isOnline());
		// A logged-in user has a positive ID and, until it enters one, no rooms.
		assertTrue((Long) alice.getUserState(TaldelorAPI.STATE_USER_ID) > 0);
		assertEquals(0, ((List<?>) alice.getUserState(TaldelorAPI.STATE_ENTERED_ROOMS)).size());
		alice.logout();
		chat.next("onLogout", "alice", 0);
		Chat.await(() -> !alice.isOnline());
	}

	@Test
	public void loginFailuresGiveACode() throws Exception {
		// Made without chat.login, so logoutAll after the test does not touch this user.
		TaldelorAPI ann = chat.listen(Taldelor.getInstance().makeTaldelorAPIForUser("ann"));
		ChatServer other = new ChatServer("another-app-key");
		other.start(0);
		Taldelor.getInstance().setLoginPort(other.getPort());
		ann.login();
		// A server built with another app key rejects the login with a verify failure rather than
		// a network error.
		chat.next("onLogin", "ann", TaldelorStatusCode.STATUS_VERIFY_FAILED);
		other.stop();
		ann.login();
		chat.next("onLogin", "ann", TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
		assertFalse(ann.isOnline());
		// The login port is kept by the Taldelor singleton, so it is pointed back at the shared
		// server for later tests.
		Taldelor.getInstance().setLoginPort(Chat.server.getPort());
	}

	@Test
	public void entersAndLeavesRooms() {
		TaldelorAPI[] two = chat.login("amy", "ben");
		two[0].enterRoom(lobby);
		chat.next("onEnterRoom", "amy", 0);
		assertEquals(Arrays.asList(lobby), two[0].getUserState(TaldelorAPI.STATE_ENTERED_ROOMS));
		two[0].enterRoom(new TaldelorRoom(99));
		chat.next("onEnterRoom", "amy", TaldelorStatusCode.STATUS_ROOM_NOT_EXISTS);
		two[0].enterRoom(new TaldelorRoom(8));
		// Room 8 takes amy, and ben is refused right after with a full-room code, so it has no
		// place left once amy is in.
		chat.next("onEnterRoom", "amy", 0);
		two[1].enterRoom(new TaldelorRoom(8));
		chat.next("onEnterRoom", "ben", TaldelorStatusCode.STATUS_ROOM_FULL);
		two[0].leaveRoom(new TaldelorRoom(8));
		chat.next("onLeaveRoom", "amy", 0);
		assertEquals(Arrays.asList(lobby), two[0].getUserState(TaldelorAPI.STATE_ENTERED_ROOMS));

		// a dropped connection reports every entered room left
		Chat.server.forceLogout("amy");
		chat.next("onLogout", "amy", TaldelorStatusCode.STATUS_FORCE_LOGOUT);
		// After a forced logout each room still entered gets its own leave callback; only the
		// lobby is left, since room 8 was left above.
		assertEquals(lobby, chat.next("onLeaveRoom", "amy", 0)[2]);
		Chat.await(() -> !two[0].isOnline());
		assertEquals(0, ((List<?>) two[0].getUserState(TaldelorAPI.STATE_ENTERED_ROOMS)).size());
	}

	@Test
	public void listsTheRoomsUsersByPage() {
		TaldelorAPI[] two = chat.inRoom(lobby, "cat", "dan");
		// Page size 1 puts each user on its own page in the order they entered: cat on page 0, dan
		// on page 1.
		Chat.server.setUserPageSize(1);
		two[0].getRoomUserList(lobby, 0);
		assertEquals(Arrays.asList(new TaldelorUser("cat")), chat.next("onGetRoomUserList", "cat", 0)[4]);
		two[0].getRoomUserList(lobby, 1);
		assertEquals(Arrays.asList(new TaldelorUser("dan")), chat.next("onGetRoomUserList", "cat", 0)[4]);
		// The page size is server state shared with later tests, so it is set back.
		Chat.server.setUserPageSize(16);
	}

	@Test
	public void sendsMessagesToRoomsAndUsers() {
		TaldelorAPI[] two = chat.inRoom(lobby, "eve", "fay");
		two[0].sendMessageToTarget(Chat.text(two[0], lobby, "hello room"));
		chat.next("onSendMessage", "eve", 0);
		TaldelorMessage got = (TaldelorMessage) chat.next("onReceiveMessage", "fay", null)[2];
		assertEquals("hello room", ((TaldelorTextMessage) got).getText());
		assertEquals(lobby, got.getTarget());
		assertEquals(new TaldelorUser("eve"), got.getSender());

		two[1].sendMessageToTarget(Chat.text(two[1], new TaldelorUser("eve"), "hello eve"));
		chat.next("onSendMessage", "fay", 0);
		got = (TaldelorMessage) chat.next("onReceiveMessage", "eve", null)[2];
		assertEquals("hello eve", ((TaldelorTextMessage) got).getText());
		assertEquals(new TaldelorUser("fay"), got.getSender());

		two[0].sendMessageToTarget(Chat.text(two[0], new TaldelorUser("eve"), "me"));
		chat.next("onSendMessage", "eve", TaldelorStatusCode.STATUS_SEND_MSG_TO_SELF);
		two[0].sendMessageToTarget(Chat.text(two[0], new TaldelorUser("nobody"), "?"));
		chat.next("onSendMessage", "eve", TaldelorStatusCode.STATUS_USER_NOT_EXISTS);

		Chat.server.gag("eve", true, 7);
		Object[] gag = chat.next("onGagged", "eve", null);
		assertEquals(new TaldelorUser("eve"), gag[2]);
		// onGagged carries the user, the gagged flag and the room at 2, 3 and 4.
		assertEquals(true, gag[3]);
		assertEquals(lobby, gag[4]);
		two[0].sendMessageToTarget(Chat.text(two[0], lobby, "muted"));
		chat.next("onSendMessage", "eve", TaldelorStatusCode.STATUS_FORBIDDEN_SEND_MSG);
		Chat.server.gag("eve", false, 7);
		// The raw event has the callback name at 0, so the gagged flag is at 4 here; this waits
		// for the ungag.
		chat.nextMatching("onGagged", "eve", e -> e[4].equals(false));
	}

	@Test
	public void micSessionsReachTheOthersInTheRoom() {
		TaldelorAPI[] two = chat.inRoom(lobby, "gus", "hal");
		two[0].requestMic(lobby);
		assertEquals(new TaldelorUser("gus"), chat.next("onReceiveVoiceMessage", "hal", null)[2]);
		// a second talker is refused and its talk ends with 13
		assertTrue(two[1].startTalkTo(lobby, VoiceEffect.DEFAULT, true, 1000));
		chat.next("onStopTalkTo", "hal", TaldelorStatusCode.STATUS_REQUEST_MIC_FAILED);
		two[0].releaseMic(lobby);
		assertEquals(lobby, chat.next("onVoiceMessageEnd", "hal", null)[3]);
	}

	@Test
	public void crashReportingTurnsOffThroughItsPreference() {
		// A no-op handler installed first, so the test can check which handler is in place after
		// reporting is turned off.
		Thread.UncaughtExceptionHandler system = (t, e) -> { };
		Thread.setDefaultUncaughtExceptionHandler(system);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().remove("acra.enable").commit();
		// Enabled with the preference removed, then switched on and off through the preference
		// alone.
		CrashReporter.getInstance(RuntimeEnvironment.getApplication()).enable();
		// set on while already on, then off
		prefs.edit().putBoolean("acra.enable", true).commit();
		prefs.edit().putBoolean("acra.enable", false).commit();
		Thread.UncaughtExceptionHandler left = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Turning reporting off must put back the handler that was installed before enable(); the
		// default is reset to null first so no later test inherits it.
		assertSame(system, left);
	}

	@Test
	public void callsWhileOfflineFailWithStatusFive() {
		// Never logged in, so room, message and user-list calls each answer with the disconnected
		// status instead of reaching the server.
		TaldelorAPI ivy = chat.listen(Taldelor.getInstance().makeTaldelorAPIForUser("ivy"));
		ivy.enterRoom(lobby);
		chat.next("onEnterRoom", "ivy", TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
		ivy.sendMessageToTarget(Chat.text(ivy, lobby, "anyone?"));
		chat.next("onSendMessage", "ivy", TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
		ivy.getRoomUserList(lobby, 0);
		chat.next("onGetRoomUserList", "ivy", TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
	}
}
