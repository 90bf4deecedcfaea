/*
 * Listener for a changed Uri, a boolean flag change, and whether it is still active.
 */
package com.taldelor.sdk.download;

import android.net.Uri;

public abstract interface UriListener {
	public abstract void onUriChanged(Uri changedUri);

	public abstract boolean isActive();

	public abstract void onFlagChanged(boolean changed);
}
