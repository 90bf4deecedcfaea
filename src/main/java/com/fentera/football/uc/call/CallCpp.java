/*
 * Declares static native methods with bodies in a native library, through which Java code hands a
 * token and channel and app ids to native code and reports login, payment and update events. Each
 * call throws UnsatisfiedLinkError unless that library is already loaded.
 */
package com.fentera.football.uc.call;

public class CallCpp {
	private static final String TAG = "CallCpp";
	public static native void setAccessToken(String token);
	public static native void loginSuccess();
	public static native void switchAccount();
	public static native void payOk();
	public static native void setWdjParam(String channelId, String appId);
	
	public static native void completeGameSoFile();
	public static native void decompressZipCount();
	public static native void downloadZipCount();
	public static native void downloadPlayingZipCount();
	public static native void completeResourceUpdateFile();
	public static native void completeClientUpdateFile();
	public static native void downloadPlayingUpdateFile();
	public static native void completePlayingUpdateFile();
}
