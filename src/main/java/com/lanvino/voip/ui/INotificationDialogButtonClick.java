package com.lanvino.voip.ui;

import android.content.DialogInterface;

/** Told which button of a NotificationDialog was pressed. */
public interface INotificationDialogButtonClick {
	void onNotificationDialogButtonClick(DialogInterface dialog, int which);
}
