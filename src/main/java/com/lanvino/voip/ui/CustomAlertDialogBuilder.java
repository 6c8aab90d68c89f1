package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solmetro.gd.R;

/**
 * The application's notification dialog: a message with an OK button that closes it. Styled by
 * the application unless noStyle is set.
 */
public class CustomAlertDialogBuilder extends AlertDialog {

	public CustomAlertDialogBuilder(Context context, boolean noStyle) {
		super(context, noStyle ? android.R.style.Theme_DeviceDefault_Dialog_Alert : R.style.CustomAlertDialog);
		setButton(BUTTON_NEUTRAL, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
}
