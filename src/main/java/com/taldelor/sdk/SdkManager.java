package com.taldelor.sdk;

import android.graphics.Bitmap;

import com.taldelor.bean.TaldelorUser;

/**
 * The signed-in user of the chat screen, with the icon its own user cell shows.
 */
public class SdkManager {
	/**
	 * Set by TaldelorMessageActivity.onCreate; SessionManager loads profiles through this user's
	 * API.
	 */
	public static TaldelorUser currentUser;
	public static Bitmap currentUserIcon;
}
