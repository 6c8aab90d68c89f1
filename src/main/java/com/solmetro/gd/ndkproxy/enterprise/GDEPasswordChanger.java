package com.solmetro.gd.ndkproxy.enterprise;

import com.solmetro.gd.service.ui.ViewController;
import com.solmetro.gd.utils.UiMessage;

/**
 * View controller of the set-password and change-password screens. The screen is drawn from the screen message itself, so the open
 * instruction needs no keeping here.
 */
public final class GDEPasswordChanger implements ViewController {
    private static GDEPasswordChanger instance = null;

    public static synchronized GDEPasswordChanger getInstance() {
        if (instance == null) {
            instance = new GDEPasswordChanger();
        }
        return instance;
    }

    @Override
    public final void setOpenInstruction(UiMessage.ScreenMessage instruction) {
    }
}
