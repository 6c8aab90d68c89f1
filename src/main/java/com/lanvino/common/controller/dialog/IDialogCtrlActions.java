package com.lanvino.common.controller.dialog;

import android.app.Dialog;

/**
 * Shows, hides and dismisses the application's dialogs. A dialog shown under a key is the one
 * dialog of that key: the controller keeps it beyond the activity that made it.
 */
public interface IDialogCtrlActions {
	void hide(Dialog dialog);
	void dismiss(Dialog dialog);
	void show(Dialog dialog);
	void show(Dialog dialog, String uiDialogKey);
}
