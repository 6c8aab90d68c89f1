/*
 * Main-thread Handler that mirrors the UI state manager's messages onto a single
 * GDInternalActivity. It remembers the last screen to show, so an activity started to host it
 * picks it up in attach, and forgets it when the screen goes away. The hosting activity registers
 * through attach and detach, and GDBlockView reads it through getActivity.
 */
package com.solmetro.gd.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solmetro.gd.context.AppContextManager;
import com.solmetro.gd.service.ui.UIStateManager;
import com.solmetro.gd.utils.UiMessage;

/**
 * Shows the library screens. It listens to the UI state manager on the main thread: a changed view
 * stack (1051) is processed, a screen to show (1041) is put on the GDInternalActivity, and a change
 * away from the last screen (1042) closes it.
 */
public final class UiController extends Handler {
    private static UiController instance = null;
    private UiMessage.ScreenMessage screen = null;
    private GDInternalActivity activity = null;

    private UiController() {
        // Bound to the main looper, so handleMessage and every runnable posted by refreshDialog
        // run on the UI thread where views may be touched.
        super(Looper.getMainLooper());
    }

    public static synchronized UiController getInstance() {
        if (instance == null) {
            instance = new UiController();
            // Registration happens once, when the instance is created; GDInit calls getInstance
            // early so the handler is listening before any screen is requested.
            UIStateManager.getInstance().addHandler(instance);
        }
        return instance;
    }

    @Override
    public void handleMessage(final Message message) {
        switch (message.what) {
            case 1051:
                UIStateManager.getInstance().processPending();
                break;
            case 1041:
                screen = (UiMessage.ScreenMessage) message.obj;
                // An attached activity that is not finishing is reused; otherwise a new one is
                // started and shows the stored screen from attach once it is created.
                if (activity != null && !activity.isFinishing()) {
                    activity.show(screen);
                } else {
                    final Context context = AppContextManager.getInstance().getContext();
                    // Started from the application context, which has no task of its own, hence
                    // FLAG_ACTIVITY_NEW_TASK.
                    context.startActivity(new Intent(context, GDInternalActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case 1042:
                // Cleared before finishing, so an activity that is still starting will find no
                // screen in attach and finish itself.
                screen = null;
                if (activity != null) {
                    activity.finish();
                }
                break;
            default:
                break;
        }
    }

    /** Shows the block dialog that is pending, once a library screen is up. */
    public void refreshDialog() {
        // Posted rather than run at once, so the dialog is created after the current message or
        // lifecycle call has finished; with no attached activity the pending dialog stays unshown.
        post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    final Dialog dialog = BlockDialogManager.getInstance().createDialog(activity);
                    if (dialog != null) {
                        dialog.show();
                    }
                }
            }
        });
    }

    final void attach(final GDInternalActivity shown) {
        activity = shown;
        // An activity started for a screen that was closed meanwhile (1042 arrived during
        // start-up) has nothing to show and finishes immediately.
        if (screen == null) {
            shown.finish();
        } else {
            shown.show(screen);
            refreshDialog();
        }
    }

    final void detach(final GDInternalActivity shown) {
        // Only the activity still registered is cleared, so a late onDestroy of an older instance
        // does not drop a newer one.
        if (activity == shown) {
            activity = null;
        }
    }

    final GDInternalActivity getActivity() {
        return activity;
    }
}
