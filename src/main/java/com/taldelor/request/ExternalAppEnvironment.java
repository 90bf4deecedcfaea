package com.taldelor.request;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import com.taldelor.api.ContextProvider;

/**
 * ContextProvider for a setup without an Android context: there is no package, resolver,
 * preferences or context to hand out.
 */
public final class ExternalAppEnvironment implements ContextProvider {

	@Override
	public final String getPackageName() {
		// An empty name rather than null.
		return "";
	}

	@Override
	public final ContentResolver getContentResolver() {
		// This getter and the two below always return null, and callers must handle that.
		return null;
	}

	@Override
	public final SharedPreferences getSharedPreferences(String name, int mode) {
		return null;
	}

	@Override
	public final Context getContext() {
		return null;
	}
}
