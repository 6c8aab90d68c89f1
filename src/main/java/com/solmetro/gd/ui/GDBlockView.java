/*
 * Builds the view of a library screen: a vertical layout holding a title and a message. For the
 * screens in BLOCK_SCREENS both texts come from BlockMessageState after the screen message has
 * been applied to it; any other screen gets fixed texts passed through Localization. A click
 * anywhere goes to BlockViewClickListener, and button messages are passed on to UiController,
 * whose current activity hideKeyboard also uses.
 */
package com.solmetro.gd.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetro.gd.utils.Localization;
import com.solmetro.gd.utils.UiMessage;
import com.solmetro.gd.utils.UiMessage.UiScreen;

import java.util.EnumSet;

/**
 * The view of a library screen: a title and a message. Block screens take both from
 * BlockMessageState; the unlock screens say that the application is locked.
 */
public final class GDBlockView extends LinearLayout {
    /**
     * Membership here decides where the texts come from; a screen outside this set, such as an
     * unlock screen, gets the fixed locked texts.
     */
    private static final EnumSet<UiScreen> BLOCK_SCREENS = EnumSet.of(UiScreen.UI_SCREEN_BLOCK,
            UiScreen.UI_SCREEN_BLOCK_REMOTE_LOCKED, UiScreen.UI_SCREEN_DEVICE_WIPE, UiScreen.UI_SCREEN_INTERAPP_LOCK,
            UiScreen.UI_SCREEN_PLEASEWAIT, UiScreen.UI_SCREEN_GET_ACCESS_KEY);

    /**
     * The inner layout that holds the title and the message, kept package-private so other classes
     * of the package can reach it.
     */
    View contentView;
    Runnable unlockRunnable = null;

    GDBlockView(final Context context, final UiMessage.ScreenMessage screen) {
        super(context);
        setOrientation(VERTICAL);
        final TextView title = new TextView(context);
        final TextView message = new TextView(context);
        if (BLOCK_SCREENS.contains(screen.screen)) {
            // The screen is applied to the shared state before its texts are read, so the title
            // and message belong to this screen and not to one applied earlier.
            final BlockMessageState state = BlockMessageState.getInstance();
            state.applyScreen(screen);
            title.setText(state.getTitle());
            message.setText(state.getMessage());
        } else {
            // Localization has no entry for these keys, so localize returns each key unchanged:
            // the title reads "Locked".
            title.setText(Localization.localize("Locked"));
            message.setText(Localization.localize("Application access blocked"));
        }
        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.addView(title);
        content.addView(message);
        contentView = content;
        addView(content);
        // The listener is set on the whole view, so a tap anywhere on the screen reaches it.
        setOnClickListener(new BlockViewClickListener(this));
    }

    static void hideKeyboard() {
        // Uses the activity UiController currently holds; when none is attached nothing happens.
        final Activity activity = UiController.getInstance().getActivity();
        if (activity != null) {
            final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token of the decor view identifies the activity's window; flags 0 means
            // no special hiding conditions.
            manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /** Hands a button's message to the UI controller. */
    void sendMessage(final Message message) {
        UiController.getInstance().sendMessage(message);
    }
}
