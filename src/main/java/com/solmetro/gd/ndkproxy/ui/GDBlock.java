package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.ui.ViewController;
import com.solmetro.gd.utils.UiMessage;

public final class GDBlock implements ViewController {    
    /**
     * The open instruction is ignored because this controller keeps no screen state.
     */
    @Override
    public final void setOpenInstruction(UiMessage.ScreenMessage instruction) {
    }
    
    private static GDBlock instance = null;
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized GDBlock getInstance()
    {
        if (instance == null) {
            instance = new GDBlock();
        }
        return instance;
    }    
    
    /**
    * Native accessors for the connection compliance timebomb and the
    * maximum number of password attempts.
    */
    public static native int getConnComplianceTimebomb();
    
    public static native int getMaxPwdAttempts();

}
