/*
 * Click handler for the help-layout dialog's button; it dismisses that dialog and calls none of
 * the listeners stored in the manager.
 */
package com.solmetro.gd.ui;

import android.app.Dialog;
import android.view.View;

final class DialogDismissListener implements View.OnClickListener {
    final BlockDialogManager owner;
    final Dialog dialog;

    DialogDismissListener(final BlockDialogManager manager, final Dialog d) {
        owner = manager;
        dialog = d;
    }

    @Override
    public final void onClick(final View v) {
        dialog.dismiss();
    }
}
