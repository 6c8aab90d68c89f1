package com.solmetro.gd.context;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Holds the application context for SDK code that is not handed one.
 */
public final class AppContextManager {
    private static AppContextManager instance = null;
    private Context context = null;

    public static synchronized AppContextManager getInstance() {
        if (instance == null) {
            instance = new AppContextManager();
        }
        return instance;
    }

    /**
     * Takes the running application when no activity has handed its context yet, such as when
     * files are opened from a service.
     */
    public static synchronized void ensureInitialized() {
        final AppContextManager manager = getInstance();
        if (manager.context == null) {
            manager.context = ActivityThread.currentApplication();
        }
    }

    public Context getContext() {
        ensureInitialized();
        return context;
    }

    public synchronized void setContext(Context context) {
        this.context = context.getApplicationContext();
    }
}
