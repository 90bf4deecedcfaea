/*
 * onCreate reads the extras, sets SdkManager's user, sets up Taldelor from the manifest, builds
 * one API for that user, registers this activity for its answers, wires the views, and logs in
 * last. From then on the answers drive each step: a login leads to entering the room, and entering
 * loads the first page of users. Further pages come in as the user grid asks for them. Sent and
 * received text messages become rows through show.
 */
package com.taldelor.sdk.ui.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.taldelor.Taldelor;
import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorChatListener;
import com.taldelor.TaldelorLoginListener;
import com.taldelor.TaldelorRoomListener;
import com.taldelor.audio.VoiceEffect;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.sdk.R;
import com.taldelor.sdk.SdkManager;
import com.taldelor.sdk.download.ResourceImageSpan;
import com.taldelor.sdk.ui.adapter.SmileyAdapter;
import com.taldelor.sdk.ui.adapter.UserGridAdapter;
import com.taldelor.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A chat room: logs the user in with the settings in the manifest's meta-data, enters the room,
 * shows its messages and users, sends text with smileys and talks while its button is held. Closing
 * it leaves the room and logs out.
 */
public class TaldelorMessageActivity extends Activity implements TaldelorLoginListener, TaldelorRoomListener,
		TaldelorChatListener {
	// extras: the room and the user, as the game's startChat hands them on
	public static final String KEY_ROOM_ID = "key_roomid";
	public static final String KEY_ROOM_NAME = "key_roomname";
	public static final String KEY_USER_NAME = "key_username";
	public static final String KEY_NICK_NAME = "key_nickname";
	// meta-data naming the login server, beside Taldelor.PRO_APP_KEY
	public static final String LOGIN_IP = "taldelor.login.ip";
	/**
	 * Read with getInt, so this meta-data entry must be an integer; LOGIN_IP is read as a string.
	 */
	public static final String LOGIN_PORT = "taldelor.login.port";

	/**
	 * One minute, the longest single talk startTalkTo may record per press.
	 */
	private static final long MAX_TALK_MS = 60 * 1000;
	// a smiley travels in the text as its 1-based number in brackets, "[12]"
	private static final Pattern SMILEY = Pattern.compile("\\[(\\d{1,2})\\]");

	/**
	 * Asked by UserGridAdapter for the room's next page of users when it shows its last row.
	 */
	public interface RoomUserListListener {
		void loadNextPage();
	}

	/**
	 * Built once in onCreate for the current user; every request and every listener of this screen
	 * goes through it.
	 */
	private TaldelorAPI api;
	private TaldelorRoom room;
	private ArrayAdapter<CharSequence> messages;
	private EditText input;
	private SmileyAdapter smileys;
	private UserGridAdapter userGrid;
	/**
	 * Shared with UserGridAdapter: pages are appended here and the adapter is told to redraw.
	 */
	private List<TaldelorUser> users = new ArrayList<TaldelorUser>();
	/**
	 * Page number to ask for next; each successful page sets it to that page's offset plus one.
	 */
	private int nextPage = 0;
	/**
	 * True while a page request is out, so that only one runs at a time.
	 */
	private boolean loadingPage = false;
	/**
	 * Set once a page comes back empty; no page is asked for after that.
	 */
	private boolean lastPage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taldelor_activity_chat);
		Bundle extras = getIntent().getExtras();
		// The room id comes as a decimal string extra, e.g. "7" becomes room 7; a string that is
		// not a number throws here.
		room = new TaldelorRoom(Long.parseLong(extras.getString(KEY_ROOM_ID)));
		room.setRoomName(extras.getString(KEY_ROOM_NAME));
		setTitle(room.getRoomName());
		// Set before any API is built, since SessionManager and AsycImageView build their APIs
		// from SdkManager.currentUser.
		SdkManager.currentUser = new TaldelorUser(extras.getString(KEY_USER_NAME));
		SdkManager.currentUser.setNickName(extras.getString(KEY_NICK_NAME));
		SdkManager.currentUserIcon = BitmapFactory.decodeResource(getResources(), R.drawable.taldelor_default_icon);

		try {
			// The application's meta-data bundle goes to init whole, and the login host and port
			// are then read from it.
			Bundle settings = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			Taldelor.getInstance().init(this, settings);
			Taldelor.getInstance().setLoginIP(settings.getString(LOGIN_IP));
			Taldelor.getInstance().setLoginPort(settings.getInt(LOGIN_PORT));
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, init and the login server settings are skipped, but the
			// API is still built below.
			e.printStackTrace();
		}
		api = Taldelor.getInstance().makeTaldelorAPIForUser(SdkManager.currentUser.getUsername());
		api.addLoginListener(this);
		api.addRoomListener(this);
		api.addChatListener(this);

		// Holds CharSequence rows, so the smiley image spans from withSmileys stay on screen.
		messages = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.taldelor_msg_listview)).setAdapter(messages);
		input = (EditText) findViewById(R.id.taldelor_chat_content);
		findViewById(R.id.taldelor_btn_send_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				send();
			}
		});

		smileys = new SmileyAdapter(this, getResources());
		GridView smileyGrid = (GridView) findViewById(R.id.taldelor_gridview);
		smileyGrid.setAdapter(smileys);
		smileyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Editable text = input.getText();
				// Position p inserts "[p+1]" at the cursor, so position 0 inserts "[1]", already
				// shown as its image. send uses toString, so the bracket form is what gets sent.
				text.insert(input.getSelectionStart(), withSmileys("[" + (position + 1) + "]"));
			}
		});

		// Press starts a talk and release or cancel stops it. Returning false leaves the event to
		// the button's own handling as well.
		findViewById(R.id.taldelor_btn_send_voice).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					api.startTalkTo(room, VoiceEffect.DEFAULT, true, MAX_TALK_MS);
					((Button) view).setText(R.string.taldelor_record_up);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					api.stopTalk();
					((Button) view).setText(R.string.taldelor_record_press);
				}
				return false;
			}
		});

		ListView userList = (ListView) findViewById(R.id.taldelor_grid_userlist);
		// The adapter gets the API, the list view, this activity and the shared users list.
		userGrid = new UserGridAdapter(api, userList, this, users);
		userGrid.setRoomUserListListener(new RoomUserListListener() {
			@Override
			public void loadNextPage() {
				// Asks only when no request is out and no empty page has arrived yet.
				if (!loadingPage && !lastPage) {
					loadingPage = true;
					api.getRoomUserList(room, nextPage);
				}
			}
		});
		userList.setAdapter(userGrid);

		// Comes last, after the listeners and views are ready, because onLogin starts the chain
		// that enters the room.
		api.login();
	}

	@Override
	protected void onDestroy() {
		// Listeners go first, so the answers to the leave and logout below never reach this
		// closing screen.
		api.removeLoginListener(this);
		api.removeRoomListener(this);
		api.removeChatListener(this);
		api.leaveRoom(room);
		api.logout();
		super.onDestroy();
	}

	private void send() {
		String text = input.getText().toString();
		// Only an empty input is skipped; text made only of spaces is still sent.
		if (StringUtil.isEmpty(text)) {
			return;
		}
		// Each message gets a fresh random id, the current time, this room as target and the API's
		// user as sender.
		TaldelorTextMessage message = new TaldelorTextMessage(UUID.randomUUID().toString(), System.currentTimeMillis(),
				room, new TaldelorUser(api.getUsername()));
		message.setText(text);
		api.sendMessageToTarget(message);
		// The input clears at once; the row itself appears only when onSendMessage answers,
		// through show.
		input.setText("");
	}

	// the text with each smiley's number shown as its image
	private CharSequence withSmileys(String text) {
		// Each "[n]" in range gets an image span over its brackets. "hello [1]" puts smiley 1 over
		// characters 6 to 9, while "[0]" or a number past the smiley count stays plain text.
		SpannableString spanned = new SpannableString(text);
		Matcher matcher = SMILEY.matcher(text);
		while (matcher.find()) {
			int number = Integer.parseInt(matcher.group(1));
			// Numbers are 1-based, so valid ones run from 1 to the adapter's count.
			if (number >= 1 && number <= smileys.getCount()) {
				spanned.setSpan(new ResourceImageSpan(this, getResources(), smileys.getResId(number)), matcher.start(),
						matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spanned;
	}

	// a room text message as a row; a send that failed shows its status
	private void show(TaldelorMessage message, int status) {
		// Only text messages whose target equals this room become rows; any other message is left
		// out.
		if (room.equals(message.getTarget()) && message instanceof TaldelorTextMessage) {
			String row = message.getSender().getUsername() + ": " + ((TaldelorTextMessage) message).getText();
			// A non-zero status is added to the row, e.g. a send answered with 3 shows "player: hi
			// (3)".
			messages.add(withSmileys(status == 0 ? row : row + " (" + status + ")"));
		}
	}

	private void showFailure(int status) {
		messages.add(getString(R.string.taldelor_load_failed) + " (" + status + ")");
	}

	@Override
	public void onLogin(String appKey, String username, int status) {
		// Entering the room waits for a successful login; a failed login just shows a row with its
		// status.
		if (status == 0) {
			api.enterRoom(room);
		} else {
			showFailure(status);
		}
	}

	@Override
	public void onLogout(String appKey, String username, int status) {
	}

	@Override
	public void onEnterRoom(String appKey, String username, TaldelorRoom room, long timestamp, int status) {
		if (status == 0) {
			// Goes through the same guarded listener the grid uses, so this first request is never
			// sent twice.
			userGrid.getRoomUserListListener().loadNextPage();
		} else {
			showFailure(status);
		}
	}

	@Override
	public void onLeaveRoom(String appKey, String username, TaldelorRoom room, int status) {
	}

	@Override
	public void onGetRoomList(String appKey, String username, int offset, List<TaldelorRoom> rooms, int status) {
	}

	@Override
	public void onGetRoomUserList(String appKey, String username, TaldelorRoom room, int offset,
			List<TaldelorUser> users, int status) {
		// Cleared before the status check, so after a failed page the grid's next ask can try
		// again.
		loadingPage = false;
		if (status == 0) {
			// Only an empty page ends paging. With 20 users at offset 0, nextPage becomes 1; an
			// empty answer at offset 1 then sets lastPage.
			lastPage = users.isEmpty();
			nextPage = offset + 1;
			this.users.addAll(users);
			userGrid.notifyDataSetChanged();
		}
	}

	@Override
	public void onReceiveMessage(String appKey, String username, TaldelorMessage message) {
		// Received messages have no send status, so they show as status 0.
		show(message, 0);
	}

	@Override
	public void onSendMessage(String appKey, String username, TaldelorMessage message, int status) {
		// Messages this user sent come back here with the send's status.
		show(message, status);
	}

	@Override
	public void onReceiveVoiceMessage(String appKey, String username, TaldelorTargetable target,
			TaldelorTargetable src) {
	}

	@Override
	public void onVoiceMessageEnd(String appKey, String username, TaldelorTargetable target, TaldelorTargetable src) {
	}

	@Override
	public void onGetHistoryMessages(String appKey, String username, TaldelorTargetable target, long offset,
			List<TaldelorMessage> messages, boolean append, int status) {
	}

	@Override
	public void onStartTalkTo(String appKey, String username, TaldelorTargetable target, VoiceEffect voiceEffect,
			boolean roomMode) {
	}

	@Override
	public void onStopTalkTo(String appKey, String username, TaldelorTargetable target, VoiceEffect voiceEffect,
			boolean roomMode, TaldelorVoiceMessage msg, long timeElapsed, int status) {
	}
}
