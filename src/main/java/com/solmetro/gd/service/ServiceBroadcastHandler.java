package com.solmetro.gd.service;

import android.content.Intent;

import com.solmetro.gd.ndkproxy.ApplicationService;

/**
 * Handles the broadcasts that ServiceReceiver gets: a package added, replaced or removed may be
 * the GFE, so service discovery is told.
 */
final class ServiceBroadcastHandler {

    static void handleBroadcast(ServiceBroadcastHandler handler, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            ApplicationService.getInstance().gfeChanged();
        }
    }
}
