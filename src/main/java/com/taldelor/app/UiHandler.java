/*
 * A Handler that also serves as a MessageDispatcher: dispatch posts the Runnable to this Handler's
 * queue, and the other methods are inherited.
 */
package com.taldelor.app;

import android.os.Handler;

import com.taldelor.api.MessageDispatcher;

public final class UiHandler extends Handler implements MessageDispatcher {

    @Override
    public final void dispatch(Runnable runnable) {
        this.post(runnable);
    }
}
