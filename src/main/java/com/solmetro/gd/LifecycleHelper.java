package com.solmetro.gd;

import android.app.Activity;

import com.solmetro.gd.ui.ActivityTracker;
import com.solmetro.gd.utils.ActivityUtils;
import com.solmetro.gd.utils.GDInit;

/**
 * The GD part of an activity's lifecycle: on creation the runtime is started, the activity is
 * tracked and authorized, and its window follows the screen-capture policy while it is shown.
 */
public final class LifecycleHelper {
    private final Activity activity;

    public LifecycleHelper(Activity activity) {
        this.activity = activity;
    }

    public void onCreate() {
        GDInit.initialize(activity);
        ActivityTracker.getInstance().add(activity);
        ActivityUtils.updateSecureFlag(activity);
        GDAndroid.getInstance().authorize(activity);
    }

    public void onResume() {
        ActivityUtils.updateSecureFlag(activity);
    }

    public void onDestroy() {
        ActivityTracker.getInstance().remove(activity);
    }

    /** Start, stop, pause and user interaction need nothing from the runtime in this build. */
    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onUserInteraction() {
    }
}
