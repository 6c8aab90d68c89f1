package com.solmetro.gd;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.solmetro.gd.context.AppContextManager;
import com.solmetro.gd.ndkproxy.ApplicationPolicy;
import com.solmetro.gd.ndkproxy.GDActivitySupport;
import com.solmetro.gd.service.ui.UIStateManager;
import com.solmetro.gd.utils.ActivityUtils;
import com.solmetro.gd.utils.DelayedAuthorizer;
import com.solmetro.gd.utils.UiMessage;

import java.util.Map;

/**
 * Entry of the GD runtime for the application: starts GD for an activity, tells the state
 * listeners whether the application is authorized or locked, and gives the application's
 * configuration and identity.
 */
public final class GDAndroid {
    private static GDAndroid instance = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GDStateListener stateListener = null;
    private boolean authorized = false;

    public static synchronized GDAndroid getInstance() {
        if (instance == null) {
            instance = new GDAndroid();
        }
        return instance;
    }

    /** Starts GD for an activity that does not extend one of the GD base activities. */
    public void activityInit(Activity activity) {
        new LifecycleHelper(activity).onCreate();
    }

    /** Sets the application-wide listener; it is told at once if the application is authorized. */
    public synchronized void setGDStateListener(GDStateListener listener) {
        stateListener = listener;
        if (authorized && listener != null) {
            postAuthorized(listener);
        }
    }

    /** The configuration sent by the enterprise server, such as "copyPasteOn". */
    public Map<String, Object> getApplicationConfig() {
        return ApplicationPolicy.getInstance().getPolicyMap();
    }

    public String getApplicationId() {
        return AppContextManager.getInstance().getContext().getPackageName();
    }

    public String getAppVersion() {
        final Context context = AppContextManager.getInstance().getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A locked container tells the listeners and opens the unlock screen. Otherwise a listening
     * activity gets onAuthorized through its looper, and the application-wide listener is told when
     * the application becomes authorized.
     */
    synchronized void authorize(Activity activity) {
        if (GDActivitySupport.isLocked()) {
            authorized = false;
            if (ActivityUtils.isStateListener(activity)) {
                ((GDStateListener) activity).onLocked();
            }
            if (stateListener != null) {
                stateListener.onLocked();
            }
            UIStateManager.getInstance().openView(new UiMessage.ScreenMessage(UiMessage.UiScreen.UI_SCREEN_UNLOCK));
            return;
        }
        if (ActivityUtils.isStateListener(activity)) {
            new DelayedAuthorizer(activity);
        }
        if (!authorized && stateListener != null) {
            postAuthorized(stateListener);
        }
        authorized = true;
    }

    private void postAuthorized(final GDStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthorized();
            }
        });
    }
}
