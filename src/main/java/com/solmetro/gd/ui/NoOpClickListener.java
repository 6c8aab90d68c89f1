package com.solmetro.gd.ui;

import android.content.DialogInterface;

/**
 * Dialog button listener that does nothing; the dialog closes on its own.
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
    }
}
