/*
 * Dialog button handler that passes message 1022 from MessageFactory to the block view; the dialog
 * and the button pressed do not change what is sent.
 */
package com.solmetro.gd.ui;

import android.content.DialogInterface;

import com.solmetro.gd.utils.MessageFactory;

final class ContactSupportListener implements DialogInterface.OnClickListener {
    final GDBlockView blockView;

    ContactSupportListener(final GDBlockView view) {
        blockView = view;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        blockView.sendMessage(MessageFactory.create(1022));
    }
}
