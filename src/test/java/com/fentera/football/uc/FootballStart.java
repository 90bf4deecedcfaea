package com.fentera.football.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.fentera.football.uc.call.CallJava;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game under Robolectric, left out of the plain test run: mvn -B test -Dtest=FootballStart
 * Creates the activity the manifest names as launcher, as Android does, with the engine and
 * sign-in stand-ins, lets the engine ask for a login and the user centre, and prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FootballStart {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity game = Robolectric.buildActivity(type, launch).setup().get();
		System.out.println("started " + game.getClass().getName() + ", title \"" + game.getTitle() + "\", views of its own: "
				+ ((ViewGroup) game.findViewById(android.R.id.content)).getChildCount() + " (the engine draws the game)");
		CallJava.gameLogin();
		CallJava.gotoUserCenter();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("shows \"" + shadowOf(shown).getTitle() + "\": " + shadowOf(shown).getMessage()
				+ " [" + shown.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + shown.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
	}
}
