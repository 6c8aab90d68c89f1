/*
 * Tracks activities through weak references, so being tracked never keeps an activity in memory.
 * Entries whose activity was collected or reports destroyed are pruned whenever the list is read,
 * so add, the count and readers such as ScreenCaptureHandler only ever see live activities.
 */
package com.solmetro.gd.ui;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the application's GD activities from creation until they are destroyed.
 */
public final class ActivityTracker {
    private static ActivityTracker instance = null;
    /**
     * Weak references only; an entry's get() turns null once its activity is collected, and
     * getActivities removes such entries.
     */
    private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public synchronized void add(Activity activity) {
        // getActivities prunes dead entries first, and contains uses equals on the live
        // activities, so adding the same activity twice keeps a single entry.
        if (!getActivities().contains(activity)) {
            activities.add(new WeakReference<Activity>(activity));
        }
    }

    public synchronized void remove(Activity activity) {
        for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext();) {
            // Compares by identity and removes every matching entry; a collected entry yields
            // null, so it matches only when activity itself is null.
            if (it.next().get() == activity) {
                it.remove();
            }
        }
    }

    /** The tracked activities that are not destroyed yet. */
    public synchronized List<Activity> getActivities() {
        final List<Activity> live = new ArrayList<Activity>();
        for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext();) {
            final Activity activity = it.next().get();
            // Dead entries are dropped through the iterator while the live ones are copied, so the
            // returned list is a fresh copy that callers can change freely.
            if (activity == null || activity.isDestroyed()) {
                it.remove();
            } else {
                live.add(activity);
            }
        }
        return live;
    }

    /**
     * Counts live activities only, and prunes dead entries as a side effect.
     */
    public int getActivityCount() {
        return getActivities().size();
    }
}
