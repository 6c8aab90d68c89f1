package com.solmetro.gd.service;

import com.solmetro.gd.utils.ActivityUtils;

/**
 * Follows the library screens: once a screen closes, the application's own activity is brought
 * back if none is left.
 */
public final class ServiceManager {
    private static ServiceManager instance = null;

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    public void onViewClosed() {
        ActivityUtils.checkAndLaunchMainActivity();
    }
}
