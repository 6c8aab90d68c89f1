/*
 * Reports whether the device currently has a connected network by asking the system connectivity
 * service, reached through the context held by AppContextManager, for its active network. A single
 * lazily created instance serves all callers.
 */
package com.solmetro.gd.ndkproxy.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solmetro.gd.context.AppContextManager;

/**
 * Answers whether the device has a connected network.
 */
public final class NetworkStateMonitor {
    private static NetworkStateMonitor instance = null;

    public static synchronized NetworkStateMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkStateMonitor();
        }
        return instance;
    }

    public boolean isNetworkAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) AppContextManager.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as unavailable,
        // so the method answers false instead of throwing.
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
