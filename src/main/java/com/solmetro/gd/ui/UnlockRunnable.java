/*
 * When run, dispatches a ProvisionScreenMessage built with the arguments true and false to the
 * UIStateManager singleton. The stored listener is not read by run, and the message is the same on
 * every call.
 */
package com.solmetro.gd.ui;

import com.solmetro.gd.service.ui.UIStateManager;
import com.solmetro.gd.utils.UiMessage.ProvisionScreenMessage;

final class UnlockRunnable implements Runnable {
    final UnlockClickListener parent;

    UnlockRunnable(final UnlockClickListener listener) {
        parent = listener;
    }

    @Override
    public final void run() {
        final UIStateManager manager = UIStateManager.getInstance();
        manager.dispatch(new ProvisionScreenMessage(true, false));
    }
}
