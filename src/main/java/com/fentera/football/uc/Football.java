/*
 * Starts the game by loading the native engine library, taking a downloaded copy in the app's
 * files directory before the bundled one. It then reads the channel SDK ids from the manifest
 * meta-data and initialises the channel SDK. mHandler runs on the main looper and turns message
 * codes into dialogs, resource and download tasks, APK install, restart, channel calls, the chat
 * screen and analytics events. The static instance is set in onCreate, so getInstance returns null
 * until the activity has been created. Codes with no case, such as 9 and 14, are ignored.
 */
package com.fentera.football.uc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.fentera.football.uc.call.CallCpp;
import com.fentera.football.uc.call.CallJava;
import com.fentera.football.uc.download.DownloadTask;
import com.fentera.football.uc.res.ResTask;
import com.fentera.football.uc.utils.UCSdkConfig;
import com.fentera.football.uc.utils.Utils;
import com.taldelor.sdk.ui.activities.TaldelorMessageActivity;

import java.io.File;

import analytics.Analytics;
import channel.ChannelSdk;

/**
 * The game's activity. The native engine calls CallJava, which posts the what codes handled by
 * mHandler here; the channel's sign-in and payment answers go back to the engine through CallCpp.
 */
public class Football extends Activity {
	
	/**
	 * The most recently created activity; it is replaced on every onCreate and never cleared.
	 */
	private static Football mInstance;
	
	/**
	 * Set when a download is started on message 10; CallJava reads progress and completion only
	 * while it is set.
	 */
	public boolean m_bStartDownload = false;
	
	/**
	 * Created on the first code 2 and reused after that; code 3 hides it only if it was ever
	 * created.
	 */
	private ProgressDialog mWaitingDialog;
	
	public static Football getInstance(){
		return mInstance;
	}
	
	/**
	 * Bound to the main looper, so dialogs and activity starts run on the UI thread whichever
	 * thread sends the message.
	 */
	public Handler mHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 1:
				exitGame();
				break;
			case 2:
				if(mWaitingDialog == null){
					mWaitingDialog = new ProgressDialog(Football.this);
					mWaitingDialog.setMessage(getString(R.string.waiting));
					// Not cancelable, so the user cannot dismiss it; only a code 3 message hides
					// it.
					mWaitingDialog.setCancelable(false);
				}
				mWaitingDialog.show();
				break;
			case 3:
				if(mWaitingDialog != null){
					mWaitingDialog.dismiss();
				}
				break;
			case 4:
				showMessage(R.string.sdcard_error);
				break;
			case 5:
				showMessage(R.string.out_of_space);
				break;
			case 6:
				ResTask.getInstance().startDeleteResFiles();
				break;
			case 7:
				ResTask.getInstance().countResSize();
				break;
			case 8:
				ResTask.getInstance().decompressResToSdcard();
				break;
			case 10:
				DownloadTask.getInstance().setUrl(data.getString(CallJava.KEY_DOWNLOAD_URL));
				DownloadTask.getInstance().download(data.getInt(CallJava.KEY_DOWNLOAD_TYPE));
				// Raised only after download() has been called, so a reader that sees it set also
				// finds the URL already given to the task.
				m_bStartDownload = true;
				break;
			case 11:
				Intent install = new Intent(Intent.ACTION_VIEW);
				// The path key is the literal "apk_path", not a CallJava constant; NEW_TASK is
				// added because the installer is started as its own task.
				install.setDataAndType(Uri.fromFile(new File(data.getString("apk_path"))), "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
				break;
			case 12:
				// Read into a final local before the thread starts so the runnable can use it;
				// decompression runs off the UI thread so the handler is not blocked.
				final String zipPath = data.getString(CallJava.KEY_DECOMPRESS_ZIP_PATH);
				new Thread(new Runnable() {
					@Override
					public void run() {
						DownloadTask.getInstance().decompressZipFile(zipPath);
					}
				}).start();
				break;
			case 13:
				Intent restart = new Intent(Football.this, Football.class);
				// CLEAR_TASK removes the current task, and exitGame then kills this process, so
				// the new instance starts in a new process and loads the library again.
				restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(restart);
				exitGame();
				break;
			case 15:
				ChannelSdk.login();
				break;
			case 16:
				ChannelSdk.enterUserCenter(Football.this);
				break;
			case 17:
				ChannelSdk.pay(data);
				break;
			case 18:
				ChannelSdk.logout();
				break;
			case 19:
				Intent chat = new Intent(Football.this, TaldelorMessageActivity.class);
				chat.putExtras(data);
				startActivity(chat);
				break;
			case 20:
				Analytics.onEvent(data.getString(CallJava.KEY_MOB_EVENTID), data.getString(CallJava.KEY_MOB_EVENTVALUE));
				break;
			case 21:
				// Shows a message only when there is no connection; with a connection the code
				// does nothing.
				if(!DownloadTask.getInstance().checkConnectingToInternet()){
					showMessage(R.string.no_network);
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		// Must be set before isGameSoExists, which builds its path from this directory; it ends
		// with a separator so GAME_SO can be appended.
		Utils.mGameSoDirectory = getFilesDir().getPath() + File.separator;
		// For example, a files directory of /data/x/files gives /data/x/files/libgame.so; when
		// that file is missing, loadLibrary loads the copy bundled with the APK.
		if(Utils.isGameSoExists()){
			System.load(Utils.mGameSoDirectory + Utils.GAME_SO);
		}else{
			System.loadLibrary("game");
		}
		ResTask.getInstance().setContext(this);
		
		try {
			// The ids come from the application's meta-data entries; if the package lookup fails,
			// the config fields keep their previous values and init still runs with them.
			Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			UCSdkConfig.gameId = meta.getInt("game_id");
			UCSdkConfig.cpId = meta.getInt("cp_id");
			UCSdkConfig.serverId = meta.getInt("server_id");
			UCSdkConfig.debugMode = meta.getBoolean("debug_mode");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// onLogin hands the token over before loginSuccess, so the engine has it when told of the
		// login; onPay reports only successful payments, and failures send nothing to the engine.
		ChannelSdk.init(this, UCSdkConfig.gameId, UCSdkConfig.cpId, UCSdkConfig.serverId, UCSdkConfig.debugMode, new ChannelSdk.Listener() {
			@Override
			public void onLogin(String token) {
				CallCpp.setAccessToken(token);
				CallCpp.loginSuccess();
			}
			
			@Override
			public void onLogout() {
				CallCpp.switchAccount();
			}
			
			@Override
			public void onPay(boolean paid) {
				if(paid){
					CallCpp.payOk();
				}
			}
		});
	}
	
	/**
	 * One-button dialog; the null listener means OK only closes it.
	 */
	private void showMessage(int resId){
		new AlertDialog.Builder(this)
			.setMessage(resId)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
	
	private void exitGame(){
		finish();
		// Finishing first and then killing the process means no native engine state outlives the
		// activity.
		Process.killProcess(Process.myPid());
	}
}
