/*
 * On cancel, reads the manager's negativeListener at that moment and calls it as a BUTTON_NEGATIVE
 * click, so a later show call changes the target.
 */
package com.solmetro.gd.ui;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final BlockDialogManager owner;

    DialogCancelListener(final BlockDialogManager manager) {
        owner = manager;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        owner.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
