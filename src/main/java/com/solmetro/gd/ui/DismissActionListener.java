/*
 * Dialog button handler that passes message 1023 from MessageFactory to the block view, whichever
 * button or dialog triggered it.
 */
package com.solmetro.gd.ui;

import android.content.DialogInterface;

import com.solmetro.gd.utils.MessageFactory;

final class DismissActionListener implements DialogInterface.OnClickListener {
    final GDBlockView blockView;

    DismissActionListener(final GDBlockView view) {
        this.blockView = view;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        blockView.sendMessage(MessageFactory.create(1023));
    }
}
