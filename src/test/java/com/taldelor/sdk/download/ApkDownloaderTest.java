/*
 * Runs ApkDownloader against a local HttpApi server. The first test checks that a fresh download
 * shows a notification with the download layout, then starts an install view for a file in
 * filesDir holding exactly the served bytes, and clears its notification. The second starts a
 * download of a file not yet served and waits for the failure to clear the notification. It then
 * serves the file and advances the main looper two minutes, expecting the retry to install it.
 */
package com.taldelor.sdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.taldelor.Chat;
import com.taldelor.audio.PcmBuffer;
import com.taldelor.sdk.R;
import com.taldelor.server.HttpApi;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {
	@Test
	public void downloadsWithProgressThenAsksToInstall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HttpApi server = new HttpApi();
		server.start();
		byte[] apk = new byte[100000];
		// A nonzero last byte makes a short or padded copy fail the byte comparison.
		apk[99999] = 7;
		String url = server.serve("game.apk", apk);
		// Left by an earlier try; the stand-in ignores Range and sends the whole file.
		Files.write(new File(app.getFilesDir(), new String(PcmBuffer.md5Hex(url.getBytes())) + ".apk.tmp").toPath(), new byte[] {9});
		ApkDownloader.getInstance().download(app, url);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Read without waiting, so the progress notification must already be posted when download
		// returns.
		Notification progress = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(R.layout.taldelor_notification_download, progress.contentView.getLayoutId());

		Chat.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals(app.getFilesDir(), new File(install.getData().getPath()).getParentFile());
		assertEquals(0, shadowOf(notifications).size());
		server.stop();
	}

	@Test
	public void clearsAFailedDownloadAndRetriesItAtTheNextCheck() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HttpApi server = new HttpApi();
		server.start();
		ApkDownloader.getInstance().init(app);
		ApkDownloader.getInstance().download(app, server.baseUrl() + "files/late.apk");
		Chat.await(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 0);

		byte[] apk = { 1, 2, 3 };
		server.serve("late.apk", apk);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Chat.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertArrayEquals(apk, Files.readAllBytes(new File(shadowOf(app).getNextStartedActivity().getData().getPath()).toPath()));
		server.stop();
	}
}
