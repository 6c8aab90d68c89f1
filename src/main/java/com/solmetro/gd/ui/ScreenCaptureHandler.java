package com.solmetro.gd.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.solmetro.gd.utils.ActivityUtils;

/**
 * Applies the screen-capture policy to the windows of the tracked activities. The windows are
 * changed on the main thread, after the policy change that triggered it has been stored.
 */
public final class ScreenCaptureHandler {
    private static ScreenCaptureHandler instance = null;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ScreenCaptureHandler getInstance() {
        if (instance == null) {
            instance = new ScreenCaptureHandler();
        }
        return instance;
    }

    public void updateScreenCapture() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Activity activity : ActivityTracker.getInstance().getActivities()) {
                    ActivityUtils.updateSecureFlag(activity);
                }
            }
        });
    }
}
