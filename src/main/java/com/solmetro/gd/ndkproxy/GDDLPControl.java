/*
 * Holds whether screen capture is disabled, a flag that native code sets through a callback after
 * ndkInit runs. initializeInstance must be called before getInstance, which otherwise throws a
 * RuntimeException; each initializeInstance call creates a new instance and reruns ndkInit.
 */
package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.ui.ScreenCaptureHandler;

public class GDDLPControl {

    private GDDLPControl() {
        ndkInit();
    }

    public static void initializeInstance() throws Exception {
        GDLog.logMessage(16, "GDDLPControl: initializeInstance");
        instance = new GDDLPControl();
    }

    public static GDDLPControl getInstance() {
        if (instance == null) throw new RuntimeException("GDDLPControl not initialized");
        return instance;
    }

    // -------------------- Native implementations --------------------------------

    private native void ndkInit();

    // -------------------- Native-to-Java callbacks ------------------------------

    // Called from native code
    private synchronized void setScreenCaptureDisabledStatus(boolean disable) {
        // ScreenCaptureHandler is told to reapply the setting after every change reported by
        // native code.
        screenCaptureDisabled = disable;
        ScreenCaptureHandler.getInstance().updateScreenCapture();
    }

    public final synchronized boolean isScreenCaptureDisabled() {
        return screenCaptureDisabled;
    }

    //------------------- Class fields -------------------------------------------
    private static GDDLPControl instance = null;
    /**
     * Starts true, so capture stays disabled until native code reports otherwise.
     */
    private boolean screenCaptureDisabled = true;

}
