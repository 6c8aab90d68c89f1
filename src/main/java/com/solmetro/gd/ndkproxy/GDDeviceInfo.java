package com.solmetro.gd.ndkproxy;

/**
 * Device and library information. It counts as initialized once GDInit has loaded the native
 * runtime; GD log messages written before then are dropped.
 */
public final class GDDeviceInfo {
    private static final String CLIENT_VERSION = "3";
    private static volatile boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized() {
        initialized = true;
    }

    /** Version of the GD library, shown in the incompliant-version block message. */
    public static String getClientVersion() {
        return CLIENT_VERSION;
    }
}
