/*
 * Reopens the provisioning screen using the screen id from the last instruction passed to
 * setOpenInstruction. The instruction must be set before reopenProvisionView runs, or reading it
 * throws NullPointerException.
 */
package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.ui.UIStateManager;
import com.solmetro.gd.service.ui.ViewController;
import com.solmetro.gd.utils.UiMessage;

public final class ProvisionViewOpener implements ViewController {
    @Override
    public final void setOpenInstruction(UiMessage.ScreenMessage instruction) {
        this.openInstruction = instruction;
    }
    
    private UiMessage.ScreenMessage openInstruction = null;

    private static ProvisionViewOpener instance = null;
    
    public static synchronized ProvisionViewOpener getInstance()
    {
        if (instance == null) {
            instance = new ProvisionViewOpener();
        }
        return instance;
    }

    /**
     * Only screenId is copied from the stored instruction; every other field keeps the value the
     * ProvisionScreenMessage constructor gives it.
     */
    public final void reopenProvisionView() {
        UiMessage.ProvisionScreenMessage openProvisionMsg=new UiMessage.ProvisionScreenMessage(false, false);
        openProvisionMsg.screenId=openInstruction.screenId;
        UIStateManager.getInstance().dispatch(openProvisionMsg);
    }
}
