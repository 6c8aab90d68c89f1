/*
 * Handles a click by hiding the soft keyboard through the static GDBlockView.hideKeyboard; the
 * clicked view is not consulted.
 */
package com.solmetro.gd.ui;

import android.view.View;

final class BlockViewClickListener implements View.OnClickListener {
    final GDBlockView blockView;

    BlockViewClickListener(final GDBlockView view) {
        this.blockView = view;
    }

    @Override
    public final void onClick(final View v) {
        GDBlockView.hideKeyboard();
    }
}
