package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.ui.UIStateManager;

/**
 * Entry for closing library screens.
 */
public final class GDLibraryUI {
    private static GDLibraryUI instance = null;

    public static synchronized GDLibraryUI getInstance() {
        if (instance == null) {
            instance = new GDLibraryUI();
        }
        return instance;
    }

    /** Closes the block screen on top of the view stack. */
    public void closeBlockUI() {
        UIStateManager.getInstance().closeView();
    }
}
