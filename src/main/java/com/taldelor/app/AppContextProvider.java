/*
 * Implements ContextProvider by passing each call to the Context given at construction.
 */
package com.taldelor.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import com.taldelor.api.ContextProvider;

public final class AppContextProvider implements ContextProvider {

	private Context context;

	/**
	 * There is no null check, so a null Context only shows up as a NullPointerException when a
	 * method other than getContext is called.
	 */
	public AppContextProvider(Context context) {
		this.context = context;
	}

	@Override
	public final String getPackageName() {
		return this.context.getPackageName();
	}

	@Override
	public final ContentResolver getContentResolver() {
		return this.context.getContentResolver();
	}

	@Override
	public final SharedPreferences getSharedPreferences(String name, int mode) {
		return this.context.getSharedPreferences(name, mode);
	}

	@Override
	public final Context getContext() {
		return context;
	}

}
