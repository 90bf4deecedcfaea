/*
 * Drives the game activity's CallJava entry points under Robolectric the way the engine would.
 * Each test starts a job, runs the main looper with idle(), and polls the matching getters or the
 * "engine" log tag until the job reports done. setUp mounts external storage with ample free
 * blocks, destroys ResTask, builds a fresh Football activity and starts the local HttpApi, which
 * serves payloads built by zip() at the URLs serve() returns. Download tests chain a fetch, a
 * separate unpack call and a check of what was logged to "engine", in order. serveInTurn adds a
 * second loopback server whose answer changes per request, and tearDown stops both.
 */
package com.fentera.football.uc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.fentera.football.uc.call.CallJava;
import com.fentera.football.uc.download.Download;
import com.fentera.football.uc.download.DownloadTask;
import com.fentera.football.uc.download.FileDownloader;
import com.fentera.football.uc.res.ResTask;
import com.fentera.football.uc.utils.Utils;
import com.sun.net.httpserver.HttpServer;
import com.taldelor.server.HttpApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import channel.ChannelSdk;

/** Each job as the engine asks for it through CallJava, polling its getters. */
@RunWith(RobolectricTestRunner.class)
public class FootballTest {
	/**
	 * Started in setUp and stopped in tearDown; serve() registers bytes under a name and returns
	 * the URL the download code fetches.
	 */
	private final HttpApi server = new HttpApi();
	/**
	 * Set only by serveInTurn; null in tests that never call it, which is why tearDown checks it.
	 * A second call in one test would replace the reference without stopping the first server.
	 */
	private HttpServer turns;
	private Football football;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// Runs before the activity is built, so the activity does not start from a resource job
		// left by an earlier test.
		ResTask.destroy();
		football = Robolectric.buildActivity(Football.class).setup().get();
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
		if (turns != null) {
			turns.stop(0);
		}
	}

	/**
	 * Runs every task queued on the main looper; CallJava requests are followed by this call
	 * before their effects are checked.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 30 seconds, idling the main looper and sleeping 20 ms between checks, and fails
	 * with "timed out" when the deadline passes first.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	/** What the engine stand-in was told, in order. */
	private static List<String> engine() {
		// Robolectric's ShadowLog keeps messages in the order logged, so an index into this list
		// is the position of that call.
		return ShadowLog.getLogsForTag("engine").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/**
	 * Every entry holds the same bytes, seeded by size, so equal sizes give equal content;
	 * zip(3000, "a", "b") holds two 3000-byte entries of random, barely compressible data.
	 */
	private static byte[] zip(int size, String... names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(data);
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** Serves name with answers in turn, the last one from then on; null answers 500. */
	private String serveInTurn(String name, byte[]... answers) throws IOException {
		turns = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AtomicInteger asked = new AtomicInteger();
		turns.createContext("/", x -> {
			// Requests past the last answer keep getting it: with answers (data, null, data),
			// request one gets data, request two a 500, requests three on data.
			byte[] data = answers[Math.min(asked.getAndIncrement(), answers.length - 1)];
			// A length of -1 sends the 500 with no body.
			x.sendResponseHeaders(data == null ? 500 : 200, data == null ? -1 : data.length);
			if (data != null) {
				x.getResponseBody().write(data);
			}
			x.close();
		});
		turns.start();
		// Port 0 let the system pick a free port, read back here from the bound address.
		return "http://127.0.0.1:" + turns.getAddress().getPort() + "/" + name;
	}

	private String shownMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void checksCardAndFreeSpace() {
		assertTrue(CallJava.checkSdCard());
		// With 38400 available blocks the check passes and with 38399 it fails, so the limit lies
		// exactly at 38400 blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 40000, 38400, 38400);
		assertTrue(CallJava.checkMemorySpace());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 40000, 38399, 38399);
		assertFalse(CallJava.checkMemorySpace());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(CallJava.checkSdCard());
	}

	@Test
	public void countsUnpacksAndDeletesTheResourcePack() throws Exception {
		String root = Utils.getSdcardDirectory() + "football_mg_uc/";
		CallJava.gotoCheckResSize();
		idle();
		waitFor(CallJava::isCheckResSizeOk);
		CallJava.gotoDecompressResToCard();
		idle();
		waitFor(() -> CallJava.getDecompressResProgress() == 100);
		assertTrue(new File(root + "update/data/teams.txt").exists());
		// Three files are counted, and the same three are reported deleted below.
		assertEquals(3, CallJava.getResFileCount());

		// A game library is planted so the deletion can be shown to remove it along with the
		// resource folder.
		assertTrue(new File(Utils.mGameSoDirectory, "libgame.so").createNewFile());
		CallJava.startDeleteResFiles();
		idle();
		waitFor(() -> !new File(root).exists());
		assertEquals(3, CallJava.getCurDeleteFileCount());
		assertFalse(CallJava.isGameSoExsits());
	}

	@Test
	public void downloadsEachTypeAndUnpacksItsZip() throws Exception {
		// reports[type] is the first engine call each download type makes when it ends.
		String[] reports = {"completeClientUpdateFile()", "completeGameSoFile()", "completeResourceUpdateFile()",
				"downloadZipCount()", "completePlayingUpdateFile()"};
		for (int type = 0; type < reports.length; type++) {
			String name = type == DownloadTask.DT_CLIENT_APK ? "libgame.so" : "update" + type + ".zip";
			// the playing update is read slowly, in chunks of at most 100 KB: bigger, so a speed shows
			CallJava.download(server.serve(name, zip(type == 4 ? 150000 : 3000, "t" + type + "/a.txt")), type);
			idle();
			int[] speed = {0};
			waitFor(() -> {
				// Keeps the highest speed seen over the polls, since the value may drop back
				// before the loop ends.
				speed[0] = Math.max(speed[0], CallJava.getDownloadSpeed());
				return CallJava.getDownloadProgress() == 100 && CallJava.isDownloadComplete();
			});
			// The flag read true inside the wait must read false right after, so the test needs it
			// not to stay set across reads.
			assertFalse(CallJava.isDownloadComplete());
			// Only the larger playing update must show a speed; the small files may finish between
			// two polls.
			assertTrue(type != 4 || speed[0] > 0);
			// the download is set complete just before the engine is told
			int t = type;
			waitFor(() -> engine().contains(reports[t]));
			if (type == DownloadTask.DT_CLIENT_APK) {
				// This type lands in the game library directory rather than the update root, and
				// it is installed instead of unpacked.
				assertTrue(CallJava.isGameSoExsits());
				DownloadTask.getInstance().sendMsgToInstallApk();
				idle();
				Intent install = shadowOf(football).getNextStartedActivity();
				assertEquals(Utils.mGameSoDirectory + name, install.getData().getPath());
				continue;
			}
			CallJava.decompressZipFile(CallJava.getSdCardResUpdateRoot() + name);
			idle();
			waitFor(CallJava::isDecompressionComplete);
			assertTrue(new File(CallJava.getSdCardResUpdateRoot() + "t" + type + "/a.txt").exists());
			// one look at the log: the report may come between two
			waitFor(() -> {
				List<String> told = engine();
				// Only the last entry is checked, so the wait passes once unpacking is the most
				// recent report.
				return told.get(told.size() - 1).equals("decompressZipCount()");
			});
			assertFalse(new File(CallJava.getSdCardResUpdateRoot() + name).exists());
		}
		// a bad zip leaves no unpacking started
		Files.write(Paths.get(CallJava.getSdCardResUpdateRoot(), "bad.zip"), new byte[2048]);
		// Called on DownloadTask directly, so the check below reads the state right after the call
		// with no looper run.
		DownloadTask.getInstance().decompressZipFile(CallJava.getSdCardResUpdateRoot() + "bad.zip");
		assertFalse(DownloadTask.getInstance().isDecompressionStart());
	}

	@Test
	public void downloadRetriesAFailedBlockAndEndsUncompletedOnExit() throws Exception {
		byte[] data = zip(3000, "r/a.txt");
		FileDownloader exited = new FileDownloader(DownloadTask.getInstance(), server.serve("exit.zip", data),
				new File(CallJava.getSdCardResUpdateRoot()), 1, DownloadTask.DT_CLIENT_UPDATE_FILE);
		assertTrue(exited.connectOk());
		exited.exit();
		exited.download();
		assertFalse(exited.isDownloadComplete());
		// the size is asked first, then the block fails once
		CallJava.download(serveInTurn("retry.zip", data, null, data), DownloadTask.DT_CLIENT_UPDATE_FILE);
		idle();
		waitFor(() -> engine().contains("completeClientUpdateFile()"));
		assertArrayEquals(data, Files.readAllBytes(Paths.get(CallJava.getSdCardResUpdateRoot(), "retry.zip")));
	}

	@Test
	public void playingZipUnpacksByItself() throws Exception {
		CallJava.download(server.serve("playing.zip", zip(3000, "match/b.txt")), DownloadTask.DT_DOWNLOAD_PLAYING_ZIP);
		idle();
		waitFor(() -> engine().contains("downloadPlayingZipCount()"));
		assertTrue(new File(CallJava.getSdCardResUpdateRoot() + "match/b.txt").exists());
		assertFalse(new File(CallJava.getSdCardResUpdateRoot() + "playing.zip").exists());
	}

	@Test
	public void downloadFetchesAndUnpacksOneZip() throws Exception {
		Download download = Download.getInstance();
		// The "../outside.txt" entry names the parent of the root; the test asserts nothing is
		// written there.
		download.setUrl(server.serve("pack.zip", zip(3000, "top.txt", "dir/a.txt", "../outside.txt")));
		download.download();
		// download() runs fetch, unpack and deletion of the zip on its own; the deletion flag is
		// the last of these to be set.
		waitFor(download::isDeleteFileComplete);
		String root = Utils.getSdcardDirectory() + "football_mg_uc/";
		assertEquals(100, download.getDownloadProgress());
		assertEquals(100, download.getDecompressionProgress());
		assertTrue(new File(root + "top.txt").exists());
		assertTrue(new File(root + "dir/a.txt").exists());
		assertFalse(new File(Utils.getSdcardDirectory() + "outside.txt").exists());
		assertFalse(new File(root + "pack.zip").exists());
		// again on the same instance, from a server whose first answer is no zip
		download.setUrl(serveInTurn("again.zip", new byte[2048], zip(3000, "again.txt")));
		download.download();
		waitFor(download::isDeleteFileComplete);
		assertEquals(100, download.getDecompressionProgress());
		assertTrue(new File(root + "again.txt").exists());
	}

	@Test
	public void signsInAndOutAndPaysOnlyWhenPaid() {
		CallJava.gameLogin();
		idle();
		// Login reports the token first and the success second, so the two sit at indexes 0 and 1.
		assertTrue(engine().get(0).startsWith("setAccessToken(1-"));
		assertEquals("loginSuccess()", engine().get(1));
		CallJava.gotoUserCenter();
		idle();
		// Confirming the user-center dialog logs the first switchAccount(); the logout logs the
		// second.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		CallJava.gameLogout();
		idle();
		assertEquals("switchAccount()", engine().get(2));
		assertEquals("switchAccount()", engine().get(3));

		CallJava.setSdkPayParms("t", "q", "6", "coins", "1", "127.0.0.1", "d", "u", "2", "10");
		idle();
		// Without a paid flag the pay call adds nothing to the engine log.
		assertEquals(4, engine().size());
		ChannelSdk.setPaidForTest(true);
		try {
			CallJava.setSdkPayParms("t", "q", "6", "coins", "1", "127.0.0.1", "d", "u", "2", "10");
			idle();
		} finally {
			// Reset in finally so later tests never start paid.
			ChannelSdk.setPaidForTest(false);
		}
		assertEquals("payOk()", engine().get(4));
	}

	@Test
	public void reportsEventsAndKeepsTheDeviceUuid() {
		CallJava.mobEvent("match", "won");
		idle();
		assertEquals("match=won", ShadowLog.getLogsForTag("Analytics").get(0).msg);
		String uuid = CallJava.getDeviceUuid();
		// A second activity built in the same test must hand out the same UUID.
		Robolectric.buildActivity(Football.class).setup();
		assertEquals(uuid, CallJava.getDeviceUuid());
	}

	@Test
	public void showsDialogs() {
		CallJava.showWaiting();
		idle();
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		CallJava.hideWaiting();
		idle();
		assertFalse(waiting.isShowing());
		CallJava.showSdCardError();
		idle();
		assertEquals(football.getString(R.string.sdcard_error), shownMessage());
		CallJava.showOutOfSpace();
		idle();
		assertEquals(football.getString(R.string.out_of_space), shownMessage());
		CallJava.checkNetWorkType();
		idle();
		// With a network active the check shows no dialog, so the latest message is still the
		// out-of-space one.
		assertEquals(football.getString(R.string.out_of_space), shownMessage());
		shadowOf((ConnectivityManager) football.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		CallJava.checkNetWorkType();
		idle();
		assertEquals(football.getString(R.string.no_network), shownMessage());
	}

	@Test
	public void loadsTheDownloadedEngineLibrary() throws IOException {
		File downloaded = new File(Utils.mGameSoDirectory, Utils.GAME_SO);
		// The library is copied from java.library.path under the name Utils.GAME_SO, so the new
		// activity finds it in the game library directory.
		Files.copy(new File(System.getProperty("java.library.path"), downloaded.getName()).toPath(), downloaded.toPath());
		Robolectric.buildActivity(Football.class).setup();
		// Reads the Linux process memory map, which lists every file mapped into this JVM, to
		// prove the copied file itself was loaded.
		assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains(downloaded.getPath()));
	}

	@Test
	public void restartsTheGame() {
		CallJava.restartGame();
		idle();
		assertEquals(Football.class.getName(), shadowOf(football).getNextStartedActivity().getComponent().getClassName());
		assertTrue(football.isFinishing());
		// Restarting needs all three: the activity started again, the old one finishing and the
		// process killed.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
