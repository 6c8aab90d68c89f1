package com.solmetro.gd.ndkproxy.enterprise;

import com.solmetro.gd.service.ui.ViewController;
import com.solmetro.gd.utils.UiMessage;

/**
 * View controller of the unlock screens. The screen is drawn from the screen message itself, so the open
 * instruction needs no keeping here.
 */
public final class GDEPasswordUnlock implements ViewController {
    private static GDEPasswordUnlock instance = null;

    public static synchronized GDEPasswordUnlock getInstance() {
        if (instance == null) {
            instance = new GDEPasswordUnlock();
        }
        return instance;
    }

    @Override
    public final void setOpenInstruction(UiMessage.ScreenMessage instruction) {
    }
}
