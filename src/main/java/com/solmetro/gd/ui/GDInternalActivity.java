/*
 * Hosts the library screens. On creation it registers with UiController, which either shows the
 * pending screen on it or finishes it at once; on destruction it unregisters. show replaces the
 * whole content with a new GDBlockView each time.
 */
package com.solmetro.gd.ui;

import android.app.Activity;
import android.os.Bundle;

import com.solmetro.gd.utils.UiMessage;

/**
 * The activity that hosts the library screens shown by UiController.
 */
public final class GDInternalActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the window exists when attach calls show; attach may also
        // finish the activity right away.
        UiController.getInstance().attach(this);
    }

    @Override
    protected void onDestroy() {
        // detach clears the controller's reference only if it still points at this activity, so
        // destroying an older instance leaves a newer one attached.
        UiController.getInstance().detach(this);
        super.onDestroy();
    }

    final void show(final UiMessage.ScreenMessage screen) {
        setContentView(new GDBlockView(this, screen));
    }
}
