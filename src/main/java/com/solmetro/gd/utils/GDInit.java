package com.solmetro.gd.utils;

import android.app.Activity;
import android.content.Context;

import com.solmetro.gd.context.AppContextManager;
import com.solmetro.gd.ndkproxy.ApplicationService;
import com.solmetro.gd.ndkproxy.GDDLPControl;
import com.solmetro.gd.ndkproxy.GDDeviceInfo;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ui.UiController;
import com.solmetro.gt.delegation.IccManager;
import com.solmetro.gt.delegation.IccManagerFactory;
import com.solmetro.gt.ndkproxy.GTInit;

/**
 * Starts the GD runtime: the native library first, then, with the first activity of the
 * application, the parts that need it: its context, the data leakage policy, the library screens and
 * service discovery.
 */
public final class GDInit {
    private static Context application = null;

    public static synchronized void initialize() {
        if (!GDDeviceInfo.isInitialized()) {
            GTInit.initialize();
            GDDeviceInfo.setInitialized();
        }
    }

    public static synchronized void initialize(Activity activity) {
        initialize();
        final Context context = activity.getApplicationContext();
        if (context != application) {
            application = context;
            AppContextManager.getInstance().setContext(context);
            try {
                GDDLPControl.initializeInstance();
            } catch (Exception e) {
                GDLog.logException(12, "GDInit: data leakage control failed", e);
            }
            UiController.getInstance();
            ApplicationService.getInstance().initGfeDiscovery(context);
        }
    }

    /** The ICC manager of this application, created on first use. */
    public static IccManager getIccManager() {
        return IccManagerFactory.getInstance(AppContextManager.getInstance().getContext(), null);
    }
}
