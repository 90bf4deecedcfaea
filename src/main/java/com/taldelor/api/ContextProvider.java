/*
 * A narrow view of an Android Context: the package name, the content resolver, named preferences
 * and the Context itself.
 */
package com.taldelor.api;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

public interface ContextProvider {

	String getPackageName();

	ContentResolver getContentResolver();

	SharedPreferences getSharedPreferences(String name, int mode);

	Context getContext();
}
