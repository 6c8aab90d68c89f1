/*
 * Holds the content of one pending block dialog in a process-wide singleton. showAlert and
 * showAlertTwoButtons overwrite every field, set pending and ask UiController to refresh.
 * createDialog is later called with the blocking activity; it consumes the pending flag and builds
 * either a Dialog from the help layout or an AlertDialog. All state is read and written inside
 * synchronized methods. markPending re-arms creation from the stored content without changing it.
 */
package com.solmetro.gd.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.solmetro.gd.R;

/**
 * Block dialog manager.
 */
public final class BlockDialogManager {

    private static BlockDialogManager instance = null;

    /**
     * Substituted when a caller passes a null listener, so the show methods always store non-null
     * listeners.
     */
    private static NoOpClickListener defaultListener = new NoOpClickListener();

    //Flag indicating that dialog should be created
    private boolean pending = false;

    /**
     * Use GD themed Dialog resource.  Otherwise use AlertDialog.
     */
    private boolean useHelpLayout = false;

    private String title = null;
    private String header = null;

    private String body = null;

    private String buttonText = null;
    private DialogInterface.OnClickListener positiveListener = null;

    private String negativeText = null;
    /**
     * Package-private so that DialogCancelListener can read the current value when a dialog is
     * cancelled.
     */
    DialogInterface.OnClickListener negativeListener = null;

    /**
     * Get {@link BlockDialogManager} instance.
     *
     * @return {@link BlockDialogManager} instance
     */
    public static synchronized BlockDialogManager getInstance() {
        if (instance == null) {
            instance = new BlockDialogManager();
        }
        return instance;
    }

    /**
     * Returns null when no dialog is pending. Each call clears pending, so one request yields at
     * most one dialog.
     */
    final synchronized Dialog createDialog(final Activity blockActivity) {
        if (!pending) {
            return null;
        }
        pending = false;

        // Every field is null only if markPending runs before any show method, because both show
        // methods store a non-null positive listener.
        if (title == null && body == null && buttonText == null && positiveListener == null) {
            return null;
        }

        if (useHelpLayout) {
            final Dialog dialog = new Dialog(blockActivity);
            dialog.setContentView(R.layout.gd_help_dialog);
            dialog.setTitle(title);
            dialog.setContentView(R.layout.gd_help_dialog);
            final TextView headingView = (TextView)dialog.findViewById(R.id.header);
            headingView.setText(header);
            final TextView bodyView = (TextView)dialog.findViewById(R.id.body);
            bodyView.setText(body);
            final Button okButton = (Button)dialog.findViewById(R.id.okButton);
            // The layout might not contain the button; if it doesn't, the dialog is still
            // returned, with only header and body set.
            if (okButton != null) {
                okButton.setText(buttonText);
                // In this layout the button only dismisses the dialog; positiveListener is not
                // called.
                okButton.setOnClickListener(new DialogDismissListener(this, dialog));
            }
            return dialog;
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(blockActivity).setTitle(title).setMessage(body);
            // A button is added only when its text is non-null, so a null action text yields a
            // dialog with no positive button.
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            if (buttonText != null) {
                builder.setPositiveButton(buttonText, positiveListener);
            }
            final AlertDialog dialog = builder.create();
            // When no negative button is shown, cancelling the dialog (for example with the back
            // key) calls negativeListener as though BUTTON_NEGATIVE were pressed. In showAlert
            // this is the default listener.
            if (negativeText == null && negativeListener != null) {
                dialog.setOnCancelListener(new DialogCancelListener(this));
            }
            return dialog;
        }
    }

    final synchronized void markPending() {
        pending = true;
    }

    /**
     * Show simple alert dialog.  If any invalid args are passed, an empty dialog will be shown.
     */
    public final synchronized void showAlert(final String title, final String body, final String actionButtonText, final DialogInterface.OnClickListener action) {
        // Every field is overwritten, including header and negativeText, so nothing from an
        // earlier dialog carries over.
        this.title = title;
        this.body = body;
        this.header = null;
        this.buttonText = actionButtonText;
        this.positiveListener = action == null ? defaultListener : action;
        this.negativeText = null;
        this.negativeListener = defaultListener;
        this.pending = true;
        this.useHelpLayout = false;

        // The refresh is requested while this object's lock is held; the stored content is only
        // turned into a dialog when createDialog is next called.
        final UiController ui = UiController.getInstance();
        ui.refreshDialog();
    }

    /**
     * Show simple alert dialog with two buttons.
     */
    public final synchronized void showAlertTwoButtons(final String title, final String body,
                                                       final String cancelButton, final DialogInterface.OnClickListener cancelAction,
                                                       final String actionButton, final DialogInterface.OnClickListener action) {
        // Sets the same fields as showAlert, but stores the caller's negative text and listener.
        this.title = title;
        this.body = body;
        this.header = null;
        this.negativeText = cancelButton;
        this.negativeListener = cancelAction == null ? defaultListener : cancelAction;
        this.buttonText = actionButton;
        this.positiveListener = action == null ? defaultListener : action;
        this.pending = true;
        this.useHelpLayout = false;

        final UiController ui = UiController.getInstance();
        ui.refreshDialog();
    }
}
