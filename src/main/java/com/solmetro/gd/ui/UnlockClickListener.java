/*
 * Handles the unlock control in one of two modes fixed at construction. With hideOnly it hides the
 * block view's content and sends message 1026. Otherwise it asks GDLibraryUI to close the block UI
 * and stores a new UnlockRunnable in the block view's unlockRunnable field; nothing here runs that
 * runnable.
 */
package com.solmetro.gd.ui;

import android.view.View;

import com.solmetro.gd.ndkproxy.ui.GDLibraryUI;
import com.solmetro.gd.utils.MessageFactory;

final class UnlockClickListener implements View.OnClickListener {
    final GDBlockView blockView;
    final boolean hideOnly;

    UnlockClickListener(final GDBlockView view, final boolean hide) {
        blockView = view;
        hideOnly = hide;
    }

    @Override
    public final void onClick(final View v) {
        if (hideOnly) {
            blockView.contentView.setVisibility(View.GONE);
            blockView.sendMessage(MessageFactory.create(1026));
        } else {
            final GDLibraryUI gdlui = GDLibraryUI.getInstance();
            gdlui.closeBlockUI();
            blockView.unlockRunnable = new UnlockRunnable(this);
        }
    }
}
