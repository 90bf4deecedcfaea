package channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the channel's sign-in and payment service: no service is reached. Login gives a
 * token for this device's account (kept in preferences), the user centre offers an account
 * switch, and payment answers unpaid unless a test calls setPaidForTest(true).
 */
public class ChannelSdk {
	
	private static final String TAG = "ChannelSdk";
	
	public interface Listener {
		void onLogin(String token);
		void onLogout();
		void onPay(boolean paid);
	}
	
	private static Context mContext;
	private static int mGameId;
	private static Listener mListener;
	private static String mToken;
	private static boolean mPaid;
	
	public static void init(Context context, int gameId, int cpId, int serverId, boolean debugMode, Listener listener){
		mContext = context.getApplicationContext();
		mGameId = gameId;
		mListener = listener;
		Log.i(TAG, "init gameId=" + gameId + " cpId=" + cpId + " serverId=" + serverId + " debug=" + debugMode);
	}
	
	public static void login(){
		SharedPreferences sp = mContext.getSharedPreferences("channel_account", Context.MODE_PRIVATE);
		String account = sp.getString("account", null);
		if(account == null){
			account = UUID.randomUUID().toString();
			sp.edit().putString("account", account).commit();
		}
		mToken = mGameId + "-" + account;
		Log.i(TAG, "login " + mToken);
		mListener.onLogin(mToken);
	}
	
	public static void logout(){
		mToken = null;
		Log.i(TAG, "logout");
		mListener.onLogout();
	}
	
	public static void enterUserCenter(Activity activity){
		new AlertDialog.Builder(activity)
			.setTitle("User centre")
			.setMessage(mToken == null ? "Not signed in" : "Signed in: " + mToken)
			.setPositiveButton("Switch account", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logout();
				}
			})
			.setNegativeButton("Close", null)
			.show();
	}
	
	public static void pay(Bundle order){
		Log.i(TAG, "pay " + order + (mPaid ? ": paid" : ": unpaid"));
		mListener.onPay(mPaid);
	}
	
	public static void setPaidForTest(boolean paid){
		mPaid = paid;
	}
}
