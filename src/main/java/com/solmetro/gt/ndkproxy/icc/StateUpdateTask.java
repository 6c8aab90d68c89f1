package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.delegation.IccManagerState;
import com.solmetro.gt.delegation.StateListener;
import com.solmetro.gt.ndkproxy.util.GTLog;

final class StateUpdateTask implements Runnable {
    StateUpdateTask(final StateListener listener, final IccManagerState state) {
        this.state = state;
        this.listener = listener;
    }

    @Override
    public final void run() {
        GTLog.log(16, "IccManagerStateUpdateTask", "run() IN\n");
        // this will ensure that correct state will either be notified about state change
        // or no state change will be notified at all.
        if (IccConnectionRegistry.getInstance().isListenerRegistered(listener)) {
            listener.onStateUpdate(state);
        }
        GTLog.log(16, "IccManagerStateUpdateTask", "run() OUT\n");
    }

    IccManagerState state;
    StateListener listener;
}
