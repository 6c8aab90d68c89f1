package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.ui.ViewController;
import com.solmetro.gd.utils.UiMessage;

/**
 * View controller of the learn-more screen. The screen is drawn from the screen message itself, so the open
 * instruction needs no keeping here.
 */
public final class LearnMoreView implements ViewController {
    private static LearnMoreView instance = null;

    public static synchronized LearnMoreView getInstance() {
        if (instance == null) {
            instance = new LearnMoreView();
        }
        return instance;
    }

    @Override
    public final void setOpenInstruction(UiMessage.ScreenMessage instruction) {
    }
}
