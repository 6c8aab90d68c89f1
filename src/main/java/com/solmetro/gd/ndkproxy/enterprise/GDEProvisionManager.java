package com.solmetro.gd.ndkproxy.enterprise;

import com.solmetro.gd.service.ui.ViewController;
import com.solmetro.gd.utils.UiMessage;

/**
 * View controller of the provisioning screen. The screen is drawn from the screen message itself, so the open
 * instruction needs no keeping here.
 */
public final class GDEProvisionManager implements ViewController {
    private static GDEProvisionManager instance = null;

    public static synchronized GDEProvisionManager getInstance() {
        if (instance == null) {
            instance = new GDEProvisionManager();
        }
        return instance;
    }

    @Override
    public final void setOpenInstruction(UiMessage.ScreenMessage instruction) {
    }
}
