/*
 * Holds at most one dialog and dismisses it on request, through a single lazily created instance
 * shared by the application.
 */
package com.solmetro.gd.ui;

import android.app.Dialog;

/**
 * Owns the progress dialog shown while provisioning runs.
 */
public final class ProgressDialogController {
    private static ProgressDialogController instance = null;
    private Dialog dialog = null;

    public static synchronized ProgressDialogController getInstance() {
        if (instance == null) {
            instance = new ProgressDialogController();
        }
        return instance;
    }

    public synchronized void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the reference makes a second dismiss a no-op.
            dialog = null;
        }
    }
}
