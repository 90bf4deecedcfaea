/*
 * UriListener that ignores both events and always reports itself active.
 */
package com.taldelor.sdk.download;

import android.net.Uri;

public class DefaultUriListener implements UriListener {
	public void onUriChanged(Uri changedUri) {}

	public boolean isActive() {
		return true;
	}

	public void onFlagChanged(boolean changed) {}
}
