package com.solmetro.gd.ui;

import com.solmetro.gd.utils.UiMessage.DialogMessage;
import com.solmetro.gd.utils.UiMessage.ScreenBaseMessage;
import com.solmetro.gd.utils.UiMessage.ScreenMessage;

/**
 * Base of the state behind the block screen. Subclasses read what they need from each message.
 */
public abstract class BlockState {

    protected void applyScreen(final ScreenMessage screen) {
    }

    protected void applyDialog(final DialogMessage dialog) {
    }

    protected void applyScreenBase(final ScreenBaseMessage screen) {
    }
}
