/*
 * Exercises the SDK's HTTP-backed calls against the shared ChatServer through the Chat rule: room
 * listing, user info and icons, reports, message history and image and voice messages that go
 * through uploads and downloadRes. Chat.next and nextMatching return a callback's arguments from
 * index 0 on, while a nextMatching predicate sees the raw event with the callback name at 0, so
 * the same argument sits one index higher there. Each match is removed from the recorded events,
 * so repeated waits for one callback need a new call each time. The server is started once per
 * JVM, so any test that changes it puts it back before ending.
 */
package com.taldelor.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.taldelor.Chat;
import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorChatListener;
import com.taldelor.TaldelorProgressListener;
import com.taldelor.TaldelorStatusCode;
import com.taldelor.bean.TaldelorImageMessage;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorSex;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.bean.TaldelorVoiceMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatHttpTest {
	@Rule
	public Chat chat = new Chat();
	/**
	 * Room 7 is the one the server lists first, named "Lobby".
	 */
	private TaldelorRoom lobby = new TaldelorRoom(7);

	@Test
	public void listsTheServersRooms() {
		TaldelorAPI[] one = chat.inRoom(lobby, "ada");
		one[0].getRoomList(0);
		List<?> rooms = (List<?>) chat.next("onGetRoomList", "ada", 0)[3];
		// Three rooms come back; the first is the lobby with ada counted as its one user.
		assertEquals(3, rooms.size());
		TaldelorRoom room = (TaldelorRoom) rooms.get(0);
		assertEquals(7, room.getRoomID());
		assertEquals("Lobby", room.getRoomName());
		assertEquals(20, room.getUserLimit());
		assertEquals(1, room.getCurUerCount());
		assertEquals("files/room-7.png", room.getIcon());
		assertTrue(room.isTop() && !((TaldelorRoom) rooms.get(1)).isTop());
	}

	@Test
	public void readsAndModifiesUsers() {
		TaldelorAPI bea = chat.login("bea")[0];
		bea.getUserInfo(new TaldelorUser("bea"));
		TaldelorUser user = (TaldelorUser) chat.next("onGetUser", "bea", 0)[2];
		assertEquals("bea", user.getNickName());
		assertEquals(bea.getUserState(TaldelorAPI.STATE_USER_ID), user.getUserID());

		user.setNickName("Beatrice");
		user.setSex(TaldelorSex.WOMEN);
		// Sent first with no bitmap, then with a 4-by-4 one, which is the call that yields an
		// uploaded icon path.
		bea.modifyUserInfo(user, null);
		chat.next("onModifyUser", "bea", 0);
		bea.modifyUserInfo(user, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		String icon = ((TaldelorUser) chat.next("onModifyUser", "bea", 0)[2]).getUserIcon();
		assertTrue(icon.startsWith("files/"));
		bea.getUserInfo(new TaldelorUser("bea"));
		user = (TaldelorUser) chat.next("onGetUser", "bea", 0)[2];
		assertEquals("Beatrice", user.getNickName());
		assertEquals(TaldelorSex.WOMEN, user.getSex());
		assertEquals(icon, user.getUserIcon());
	}

	@Test
	public void reportsAUsersRoomMessage() {
		TaldelorAPI[] two = chat.inRoom(lobby, "cal", "dee");
		two[1].sendMessageToTarget(Chat.text(two[1], lobby, "spam"));
		// A null status accepts any last argument, since a received message carries no status
		// code.
		TaldelorMessage spam = (TaldelorMessage) chat.next("onReceiveMessage", "cal", null)[2];
		two[0].report(new TaldelorUser("dee"), 1, "advertising", spam);
		assertEquals(new TaldelorUser("dee"), chat.next("onReport", "cal", 0)[2]);
	}

	@Test
	public void readsARoomsHistory() {
		TaldelorAPI[] two = chat.inRoom(lobby, "eli", "flo");
		for (String text : new String[] { "one", "two", "three" }) {
			two[1].sendMessageToTarget(Chat.text(two[1], lobby, text));
			// Waiting for each send result before the next keeps the three record IDs in sending
			// order.
			chat.next("onSendMessage", "flo", 0);
		}
		// m[3] is the message, the same argument the returned array holds at 2; non-text messages
		// give null and do not match.
		long last = ((TaldelorMessage) chat.nextMatching("onReceiveMessage", "eli", m -> "three".equals(text(m[3])))[2]).getRecordID();
		two[0].getHistoryMessage(lobby, last, 2, true);
		// With true the page of two ends at the given record, so it holds "two" and "three".
		List<?> page = (List<?>) chat.next("onGetHistoryMessages", "eli", 0)[4];
		assertEquals("two", ((TaldelorTextMessage) page.get(0)).getText());
		assertEquals("three", ((TaldelorTextMessage) page.get(1)).getText());
		two[0].getHistoryMessage(lobby, last, 2, false);
		// With false the page of two stops before the given record: "one" and the message with ID
		// last - 1.
		page = (List<?>) chat.next("onGetHistoryMessages", "eli", 0)[4];
		assertEquals("one", ((TaldelorTextMessage) page.get(0)).getText());
		assertEquals(last - 1, ((TaldelorMessage) page.get(1)).getRecordID());
		// a listener added from another thread meanwhile waits for the callbacks to end
		two[0].addChatListener((TaldelorChatListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TaldelorChatListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onGetHistoryMessages")) {
						// A fresh Chat's listener records into a list nobody reads; only the
						// blocking of this add matters.
						Thread add = new Thread(() -> two[0].addChatListener((TaldelorChatListener) new Chat().listener));
						add.start();
						// Spins until the adding thread is BLOCKED, that is, held out while the
						// callbacks run, or has already finished; the callback then returns and
						// the add can go on.
						while (add.isAlive() && add.getState() != Thread.State.BLOCKED) {
							Thread.yield();
						}
					}
					return method.getName().equals("equals") ? proxy == args[0] : null;
				}));
		two[0].getHistoryMessage(lobby, 0, 20, true);
		// History from record 0 forward is empty, and the wait passes only if dispatch was not
		// stuck behind the blocked add.
		assertEquals(0, ((List<?>) chat.next("onGetHistoryMessages", "eli", 0)[4]).size());
	}

	private static String text(Object message) {
		return message instanceof TaldelorTextMessage ? ((TaldelorTextMessage) message).getText() : null;
	}

	@Test
	public void sendsImagesAndVoiceThroughUploads() throws Exception {
		TaldelorAPI[] two = chat.inRoom(lobby, "gil", "hank");
		byte[] image = jpeg();
		for (TaldelorTargetable target : new TaldelorTargetable[] { lobby, new TaldelorUser("hank") }) {
			// with no thumbnail the message fails, and the connection goes on
			two[0].sendMessageToTarget(new TaldelorImageMessage("b", 0, target, new TaldelorUser("gil")));
			// An image message with no image data fails with this status, and the next message on
			// the same connection still succeeds.
			chat.next("onSendMessage", "gil", TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
			TaldelorImageMessage picture = new TaldelorImageMessage("p", 0, target, new TaldelorUser("gil"));
			picture.setImageData(image);
			two[0].sendMessageToTarget(picture);
			chat.next("onSendMessage", "gil", 0);
			TaldelorImageMessage got = (TaldelorImageMessage) chat.next("onReceiveMessage", "hank", null)[2];
			// The receiver gets the sender's thumbnail bytes inline; the full image must be
			// fetched from the download URL.
			assertArrayEquals(picture.getThumbnailData(), got.getThumbnailData());
			assertArrayEquals(image, download(two[1], got.getDownloadUrl()));

			TaldelorVoiceMessage voice = new TaldelorVoiceMessage("v", 0, target, new TaldelorUser("gil"));
			voice.setVoiceData(new ByteArrayOutputStream());
			voice.getVoiceData().write(new byte[] { 0x3c, 1, 2, 3 });
			voice.setDuration(1000);
			two[0].sendMessageToTarget(voice);
			chat.next("onSendMessage", "gil", 0);
			TaldelorVoiceMessage heard = (TaldelorVoiceMessage) chat.next("onReceiveMessage", "hank", null)[2];
			assertEquals(1000, heard.getDuration());
			assertArrayEquals(voice.getVoiceData().toByteArray(), download(two[1], heard.getDownloadUrl()));
		}
		// with the HTTP side down the upload fails, and so does the message
		Chat.server.getHttpApi().stop();
		TaldelorImageMessage lost = new TaldelorImageMessage("p", 0, lobby, new TaldelorUser("gil"));
		lost.setImageData(image);
		two[0].sendMessageToTarget(lost);
		chat.next("onSendMessage", "gil", TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
		Chat.server.getHttpApi().start();
	}

	private byte[] download(TaldelorAPI api, String url) throws Exception {
		File file = File.createTempFile("download", ".bin");
		api.downloadRes(url, file.getPath(), (TaldelorProgressListener) chat.listener);
		// One progress update of any status must come before the final result with status 0.
		chat.next("onProgressUpdate", api.getUsername(), null);
		chat.next("onDownloadRes", api.getUsername(), 0);
		return Files.readAllBytes(file.toPath());
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 64-by-48 bitmap compressed as JPEG at quality 90 gives real image bytes the upload can
		// make a thumbnail from.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
