package com.fentera.football.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fentera.football.uc.call.CallJava;
import com.taldelor.Chat;
import com.taldelor.Taldelor;
import com.taldelor.TaldelorAPI;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.sdk.R;
import com.taldelor.sdk.ui.activities.TaldelorMessageActivity;
import com.taldelor.server.ChatServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game under Robolectric, left out of the plain test run: mvn -B test -Dtest=FootballStart
 * Creates the activity the manifest names as launcher, as Android does, with the engine and
 * sign-in stand-ins, lets the engine ask for a login and the user centre, and prints what shows.
 * With -Dfootball.chat=true it then opens the chat screen (see openChat).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FootballStart {
	@Test
	public void start() throws Exception {
		// Sends android.util.Log output to the console, so the engine's messages show in the run.
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is read from the manifest at run time, so this follows whichever activity is
		// named as launcher.
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible, as Android would.
		Activity game = Robolectric.buildActivity(type, launch).setup().get();
		System.out.println("started " + game.getClass().getName() + ", title \"" + game.getTitle() + "\", views of its own: "
				+ ((ViewGroup) game.findViewById(android.R.id.content)).getChildCount() + " (the engine draws the game)");
		CallJava.gameLogin();
		CallJava.gotoUserCenter();
		// The login and user-centre requests are posted to the main looper; nothing shows until it
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Prints the last alert dialog shown, with both button labels.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("shows \"" + shadowOf(shown).getTitle() + "\": " + shadowOf(shown).getMessage()
				+ " [" + shown.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + shown.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		// Reads a system property; any value other than "true" (ignoring case) skips the chat
		// part.
		if (Boolean.getBoolean("football.chat")) {
			openChat(app, game);
		}
	}

	/**
	 * With -Dfootball.chat=true: starts the stand-in chat server where the manifest's settings point,
	 * lets a guest say hello in the Lobby, has the engine open the chat screen there, and prints it
	 * and draws it into target/chat-screen.png.
	 */
	private void openChat(Context app, Activity game) throws Exception {
		Bundle settings = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
		// The app key and port come from the manifest metadata, so the SDK and the server agree
		// without extra setup.
		new ChatServer(settings.getString(Taldelor.PRO_APP_KEY)).start(settings.getInt(TaldelorMessageActivity.LOGIN_PORT));
		// the guest joins first, set up as the screen sets itself up
		Taldelor.getInstance().init(app, settings);
		Taldelor.getInstance().setLoginIP(settings.getString(TaldelorMessageActivity.LOGIN_IP));
		Taldelor.getInstance().setLoginPort(settings.getInt(TaldelorMessageActivity.LOGIN_PORT));
		Chat chat = new Chat();
		TaldelorAPI guest = chat.listen(Taldelor.getInstance().makeTaldelorAPIForUser("guest"));
		guest.login();
		// Waits for the guest's login callback with status 0 before it enters the room.
		chat.next("onLogin", "guest", 0);
		guest.enterRoom(new TaldelorRoom(7));
		chat.next("onEnterRoom", "guest", 0);
		// Room id 7 is the room the guest entered, so the screen opens where the guest already is.
		CallJava.startChat("7", "Lobby", "player", "Player");
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records the intent the game started; the screen is built from that
		// intent here.
		Activity screen = Robolectric.buildActivity(TaldelorMessageActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		ListView users = (ListView) screen.findViewById(R.id.taldelor_grid_userlist);
		// Sends only after the user list shows a named row, so the screen is in the room before
		// the message goes out.
		Chat.await(() -> users.getChildCount() > 0
				&& ((TextView) users.getChildAt(0).findViewById(R.id.taldelor_item_name)).getText().length() > 0);
		guest.sendMessageToTarget(Chat.text(guest, new TaldelorRoom(7), "hello [1]"));
		ListView messages = (ListView) screen.findViewById(R.id.taldelor_msg_listview);
		Chat.await(() -> messages.getCount() > 0);
		System.out.println("chat screen \"" + screen.getTitle() + "\": " + messages.getAdapter().getItem(0));

		View window = screen.getWindow().getDecorView();
		// Views draw nothing until measured and laid out; 480x800 fixes the picture's size.
		window.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// Throws FileNotFoundException if target/ does not exist.
		try (FileOutputStream out = new FileOutputStream("target/chat-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
