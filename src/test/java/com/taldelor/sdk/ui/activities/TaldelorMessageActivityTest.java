/*
 * Runs the chat screen end to end against the test server. Alice's screen is opened through the
 * Football activity and CallJava.startChat, while bob, in room 7, sets a profile and talks to her.
 * In turn it checks the room title, bob's message, a smiley sent as its number, the user grid
 * paging both users and caching bob's icon, his profile dialog, push-to-talk, and the leave and
 * logout events on destroy. rows reads a list's adapter items, and cells reads the visible name
 * cells laid out in a list.
 */
package com.taldelor.sdk.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentera.football.uc.Football;
import com.fentera.football.uc.call.CallJava;
import com.taldelor.Chat;
import com.taldelor.Taldelor;
import com.taldelor.TaldelorAPI;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorSex;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.sdk.R;
import com.taldelor.sdk.download.CacheStore;
import com.taldelor.sdk.download.ResourceImageSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TaldelorMessageActivityTest {
	@Rule
	public Chat chat = new Chat();
	private final TaldelorRoom lobby = new TaldelorRoom(7);

	@Test
	public void startChatOpensTheRoom() {
		Application app = RuntimeEnvironment.getApplication();
		// Puts the test server's port into the application's metadata under the screen's
		// LOGIN_PORT key.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putInt(TaldelorMessageActivity.LOGIN_PORT, Chat.server.getPort());
		// One user per page, so the grid must fetch a second page to show both users.
		Chat.server.setUserPageSize(1);
		// the screen's API, made before bob logs in (Taldelor would hand out his online one)
		chat.listen(Taldelor.getInstance().makeTaldelorAPIForUser("alice"));
		TaldelorAPI bob = chat.inRoom(lobby, "bob")[0];
		TaldelorUser profile = new TaldelorUser("bob");
		profile.setNickName("Bobby");
		profile.setSex(TaldelorSex.MAN);
		bob.modifyUserInfo(profile, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// The icon URL comes back as argument 2 of onModifyUser and is later looked up in the
		// image cache.
		String icon = ((TaldelorUser) chat.next("onModifyUser", "bob", 0)[2]).getUserIcon();

		Football football = Robolectric.buildActivity(Football.class).setup().get();
		CallJava.startChat("7", "Lobby", "alice", "Alice");
		// Runs what startChat queued on the main looper before football's started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		ActivityController<TaldelorMessageActivity> controller = Robolectric.buildActivity(TaldelorMessageActivity.class,
				shadowOf(football).getNextStartedActivity()).setup();
		TaldelorMessageActivity screen = controller.get();
		chat.next("onEnterRoom", "alice", 0);
		assertEquals("Lobby", screen.getTitle());

		bob.sendMessageToTarget(Chat.text(bob, lobby, "hi alice"));
		ListView messages = (ListView) screen.findViewById(R.id.taldelor_msg_listview);
		Chat.await(() -> rows(messages).contains("bob: hi alice"));

		// a smiley goes into the input as its image, and out as its number
		EditText input = (EditText) screen.findViewById(R.id.taldelor_chat_content);
		GridView smileys = (GridView) screen.findViewById(R.id.taldelor_gridview);
		// Position 2 is sent as "[3]", so the text carries the position plus one.
		smileys.performItemClick(null, 2, 2);
		assertEquals(1, input.getText().getSpans(0, input.length(), ResourceImageSpan.class).length);
		input.append(" hello");
		screen.findViewById(R.id.taldelor_btn_send_text).performClick();
		assertEquals("[3] hello", ((TaldelorTextMessage) chat.next("onReceiveMessage", "bob", null)[2]).getText());
		Chat.await(() -> rows(messages).contains("alice: [3] hello"));

		// the grid pages in both users, then fetches bob's profile and icon
		ListView users = (ListView) screen.findViewById(R.id.taldelor_grid_userlist);
		// Only visible cells count, so blank cells in a row add nothing. The order is Bobby then
		// Alice, and bob's icon must also be in the cache under its URL.
		Chat.await(() -> cells(users).equals(Arrays.asList("Bobby", "Alice"))
				&& CacheStore.getInstance().get(app, CacheStore.IMAGE_TYPE, icon) != null);

		((ViewGroup) users.getChildAt(0)).getChildAt(0).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView sex = (TextView) dialog.findViewById(R.id.taldelor_usersex);
		// The sex is filled in after the dialog opens, so the test waits for it; MAN shows as
		// Male.
		Chat.await(() -> sex.getText().length() > 0);
		assertEquals("Bobby", ((TextView) dialog.findViewById(R.id.taldelor_username)).getText().toString());
		assertEquals("Male", sex.getText().toString());

		// holding the button asks for the room's mic and talks, releasing it ends the talk
		Button talk = (Button) screen.findViewById(R.id.taldelor_btn_send_voice);
		// A touch down at (1, 1) with times 0. The talk goes to the room, hence the true flag, and
		// bob hears alice.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		chat.next("onStartTalkTo", "alice", true);
		assertEquals(new TaldelorUser("alice"), chat.next("onReceiveVoiceMessage", "bob", null)[2]);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		chat.next("onStopTalkTo", "alice", 0);
		// Destroying the screen leaves the room and then logs alice out.
		controller.destroy();
		chat.next("onLeaveRoom", "alice", 0);
		chat.next("onLogout", "alice", 0);
	}

	/**
	 * Reads every adapter item's toString, whether or not a row for it is laid out.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i).toString());
		}
		return rows;
	}

	/**
	 * Reads, row by row, the name of each visible cell in the rows the list has laid out.
	 */
	private static List<String> cells(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				if (row.getChildAt(j).getVisibility() == View.VISIBLE) {
					names.add(((TextView) row.getChildAt(j).findViewById(R.id.taldelor_item_name)).getText().toString());
				}
			}
		}
		return names;
	}
}
