package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.ui.ViewController;
import com.solmetro.gd.utils.UiMessage;

/**
 * View controller of the remote-lock screen. The screen is drawn from the screen message itself, so the open
 * instruction needs no keeping here.
 */
public final class GDRemoteLock implements ViewController {
    private static GDRemoteLock instance = null;

    public static synchronized GDRemoteLock getInstance() {
        if (instance == null) {
            instance = new GDRemoteLock();
        }
        return instance;
    }

    @Override
    public final void setOpenInstruction(UiMessage.ScreenMessage instruction) {
    }
}
