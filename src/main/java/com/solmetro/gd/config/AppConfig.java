package com.solmetro.gd.config;

import android.content.Context;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.context.AppContextManager;

import java.util.Map;

/**
 * Configuration of this GD application: its identity from the package, and the theme colour and
 * the remote-lock and wipe messages from the configuration sent by the enterprise server.
 */
public final class AppConfig {
    private static AppConfig instance = null;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public String getAppId() {
        return GDAndroid.getInstance().getApplicationId();
    }

    public String getAppName() {
        final Context context = AppContextManager.getInstance().getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public boolean isThemeEnabled() {
        return config().get("themeColor") instanceof Integer;
    }

    public int getThemeColor() {
        return (Integer) config().get("themeColor");
    }

    public String getRemoteLockMessage() {
        return (String) config().get("remoteLockMessage");
    }

    public String getWipeMessage() {
        return (String) config().get("wipeMessage");
    }

    private static Map<String, Object> config() {
        return GDAndroid.getInstance().getApplicationConfig();
    }
}
