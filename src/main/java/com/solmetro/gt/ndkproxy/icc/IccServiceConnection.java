/*
 * Passes Android's bind callbacks on to the registry: each callback updates the registry's
 * messenger, then, under the shared serviceLock, ends the binding in progress, records whether the
 * service is bound and wakes one waiter.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.solmetro.gt.ndkproxy.util.GTLog;

final class IccServiceConnection implements ServiceConnection {
    IccServiceConnection(IccConnectionRegistry mgr) {
        super();
        manager = mgr;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        GTLog.log(16, IccConnectionRegistry.logTag, "IccManager.ServiceConnection.onServiceConnected() IN\n");
        // The messenger is set before the lock is taken, so a thread woken by notify() already
        // finds it.
        manager.serviceMessenger = new Messenger(service);

        synchronized (IccConnectionRegistry.serviceLock) {
            manager.clearBindingInProgress();
            manager.serviceBound = true;
            // notify() wakes a single waiter on serviceLock; any others keep waiting for a later
            // notify.
            IccConnectionRegistry.serviceLock.notify();
        }

        GTLog.log(16, IccConnectionRegistry.logTag, "IccManager.ServiceConnection.onServiceConnected() OUT\n");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        GTLog.log(16, IccConnectionRegistry.logTag, "IccManager.ServiceConnection.onServiceDisconnected() - Service stopped.\n");
        manager.serviceMessenger = null;

        synchronized (IccConnectionRegistry.serviceLock) {
            manager.clearBindingInProgress();
            manager.serviceBound = false;
            IccConnectionRegistry.serviceLock.notify();
        }
    }

    final IccConnectionRegistry manager;
}
