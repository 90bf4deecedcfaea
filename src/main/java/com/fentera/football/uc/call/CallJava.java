/*
 * Gives other code static entry points that either post a request or answer a query about
 * resources, downloads and the device. Request methods build an android.os.Message identified only
 * by its what code, put any string or int arguments in a Bundle under the KEY_ constants, and send
 * it to the Football instance's mHandler. They return at once, and the action runs later on that
 * handler's thread. Query methods call ResTask, DownloadTask or Utils directly on the caller's
 * thread. Football.getInstance() must return a live instance before any of these is called.
 */
package com.fentera.football.uc.call;

import android.os.Bundle;
import android.os.Message;

import com.fentera.football.uc.Football;
import com.fentera.football.uc.download.DownloadTask;
import com.fentera.football.uc.res.ResTask;
import com.fentera.football.uc.utils.Utils;

public class CallJava {
	private static final String TAG = "CallJava";
	
	public static final String KEY_USER_NAME = "key_username";
	public static final String KEY_NICK_NAME = "key_nickname";
	public static final String KEY_ROOM_ID = "key_roomid";
	public static final String KEY_ROOM_NAME = "key_roomname";
	public static final String KEY_ITEMID = "key_itemid";
	public static final String KEY_QIHOOID = "key_qihooid";
	/**
	 * KEY_USER_NAME and KEY_USERNAME hold the same string, so an entry written under one is read
	 * back under the other.
	 */
	public static final String KEY_USERNAME = "key_username";
	public static final String KEY_UID = "key_uid";
	public static final String KEY_ITEMNAME = "key_itemname";
	public static final String KEY_PRICE = "key_price";
	public static final String KEY_DBC = "key_dbc";
	public static final String KEY_IP = "key_ip";
	public static final String KEY_EXCHANGERATE = "key_exchangerate";
	public static final String KEY_TOKEN = "key_token";
	public static final String KEY_MOB_EVENTID = "key_mob_eventid";
	public static final String KEY_MOB_EVENTVALUE = "key_mob_eventvalue";
	public static final String KEY_DOWNLOAD_TYPE = "key_download_type";
	public static final String KEY_DOWNLOAD_URL = "key_download_url";
	public static final String KEY_DECOMPRESS_ZIP_PATH = "decompress_zip_path";
	
	public static String getDeviceUuid(){
		return Utils.getDeviceUuid(Football.getInstance());
	}
	
	public static void checkNetWorkType(){
		Message msg = new Message();
		// No other field of the message is set, so this number alone selects the action; each
		// request method here uses a different one.
		msg.what = 21;
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	/**
	 * Both values travel as strings; a null argument is stored as a null entry rather than
	 * rejected.
	 */
	public static void mobEvent(String eventid,String eventvalue){
		Message msg = new Message();
		msg.what = 20;
		Bundle bundle = new Bundle();
		bundle.putString(KEY_MOB_EVENTID, eventid);
		bundle.putString(KEY_MOB_EVENTVALUE, eventvalue);
		msg.setData(bundle);
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static void startChat(String roomid,String roomname,String username,String nickname){
		Message msg = new Message();
		msg.what = 19;
		Bundle bundle = new Bundle();
		bundle.putString(KEY_ROOM_ID, roomid);
		bundle.putString(KEY_ROOM_NAME, roomname);
		bundle.putString(KEY_USER_NAME, username);
		bundle.putString(KEY_NICK_NAME, nickname);
		msg.setData(bundle);
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	/**
	 * All ten pay parameters are strings, price and exchange rate included, so any parsing is left
	 * to whoever handles the message.
	 */
	public static void setSdkPayParms(String token,String qihooid,String price,String itemname,String itemid,String ip,String dbc,String username,String uid,String exchangerate){
		Message msg = new Message();
		msg.what = 17;
		Bundle bundle = new Bundle();
		bundle.putString(KEY_TOKEN, token);
		bundle.putString(KEY_QIHOOID, qihooid);
		bundle.putString(KEY_PRICE,price);
		bundle.putString(KEY_ITEMNAME, itemname);
		bundle.putString(KEY_ITEMID, itemid);
		bundle.putString(KEY_IP, ip);
		bundle.putString(KEY_DBC, dbc);
		bundle.putString(KEY_USERNAME, username);
		bundle.putString(KEY_UID, uid);
		bundle.putString(KEY_EXCHANGERATE, exchangerate);
		msg.setData(bundle);
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static void gotoUserCenter(){
		Message msg = new Message();
		msg.what = 16;
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static void gameLogin(){
		Message msg = new Message();
		msg.what = 15;
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static void gameLogout(){
		Message msg = new Message();
		msg.what = 18;
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static void exitGame(){
		Message msg = new Message();
		msg.what = 1;
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static void showWaiting(){
		Message msg = new Message();
		msg.what = 2;
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static void hideWaiting(){
		Message msg = new Message();
		msg.what = 3;
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static boolean checkSdCard(){
		return ResTask.getInstance().checkSdCard();
	}
	
	public static void showSdCardError(){
		Message msg = new Message();
		msg.what = 4;
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static boolean checkMemorySpace(){
		return ResTask.getInstance().checkSdCardFreeSize();
	}
	
	public static void showOutOfSpace(){
		Message msg = new Message();
		msg.what = 5;
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static void gotoCheckResSize(){
		Message msg = new Message();
		msg.what = 7;
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static boolean isCheckResSizeOk(){
		return ResTask.getInstance().isCountPackSizeOk();
	}
	
	public static void gotoDecompressResToCard(){
		Message msg = new Message();
		msg.what = 8;
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static void restartGame(){
		Message msg = new Message();
		msg.what = 13;
		Football.getInstance().mHandler.sendMessage(msg);
	}
			
	public static int getDecompressResProgress(){
		return ResTask.getInstance().getDecompressResProgress();
	}
	
	public static boolean checkConnectingToInternet(){
		return DownloadTask.getInstance().checkConnectingToInternet();
	}
	
	/**
	 * The type goes in with putInt, so it must be read back with getInt under the same key.
	 */
	public static void download(String url,int type){
		Message msg = new Message();
		msg.what = 10;
		Bundle bundle = new Bundle();
		bundle.putString(KEY_DOWNLOAD_URL, url);
		bundle.putInt(KEY_DOWNLOAD_TYPE, type);
		msg.setData(bundle);
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static String getSdCardResRoot(){
		return DownloadTask.getInstance().getSdCardResRoot();
	}
	
	public static String getSdCardResUpdateRoot(){
		return DownloadTask.getInstance().getSdCardResUpdateRoot();
	}
	
	/**
	 * Reports completion once per download. When the started flag is set and DownloadTask reports
	 * the transfer finished, it clears the flag and returns true, so later calls return false
	 * until something sets the flag again.
	 */
	public static boolean isDownloadComplete(){
		boolean bRtn = false;
		// The flag is tested first, so DownloadTask is not consulted while no download is marked
		// as started.
		if(Football.getInstance().m_bStartDownload && DownloadTask.getInstance().isDownloadComplete()){
			Football.getInstance().m_bStartDownload = false;
			bRtn = true;
		}		
		return bRtn;
	}
	
	/**
	 * The zip path goes in the Bundle, and extraction starts later on the handler's thread;
	 * isDecompressionComplete and getDecompressionProgress report on it.
	 */
	public static void decompressZipFile(String strZipPath){
		Message msg = new Message();
		msg.what = 12;
		Bundle bundle = new Bundle();
		bundle.putString(KEY_DECOMPRESS_ZIP_PATH, strZipPath);
		msg.setData(bundle);
		Football.getInstance().mHandler.sendMessage(msg);
	}
	
	public static boolean isDecompressionComplete(){
		return DownloadTask.getInstance().isDecompressionComplete();
	}
	
	public static boolean isDeleteFileComplete(){
		return DownloadTask.getInstance().isDeleteFileComplete();
	}
	
	/**
	 * Gives 0 while the started flag is clear, which includes every call after isDownloadComplete
	 * has returned true, so read the final progress before consuming completion.
	 */
	public static int getDownloadProgress(){	
		int nProgress = 0;
		if(Football.getInstance().m_bStartDownload){
			nProgress = DownloadTask.getInstance().getDownloadProgress();
		}
		return nProgress;
	}
	
	public static String getDownloadProgressWithString(){
		return DownloadTask.getInstance().getDownloadProgressWithString();
	}
	
	public static int getDecompressionProgress(){
		return DownloadTask.getInstance().getDecompressionProgress();
	}
	
	public static int getDownloadSpeed(){
		return DownloadTask.getInstance().getDownloadSpeed();
	}
	
	public static boolean isGameSoExsits(){
		return Utils.isGameSoExists();
	}
	
	public static int getResFileCount(){
		return ResTask.getInstance().getResFileCount();
	}
	
	public static int getCurDeleteFileCount(){
		return ResTask.getInstance().getCurDeleteFileCount();
	}
	
	/**
	 * Like the other request methods, this returns before any deletion has begun.
	 */
	public static void startDeleteResFiles(){
		Message msg = new Message();
		msg.what = 6;
		Football.getInstance().mHandler.sendMessage(msg);
	}
}
