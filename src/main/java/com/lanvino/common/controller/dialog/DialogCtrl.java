package com.lanvino.common.controller.dialog;

import android.app.Dialog;

import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The dialog controller. It lives as long as the controller hub, so it keeps the dialog shown
 * under each key when the activity that showed it goes: showing another dialog under the same key,
 * as a new activity does, dismisses the kept one first, and shutDown dismisses those still kept.
 */
public class DialogCtrl extends RCtrlBase<IRealCtrlObserver, IDialogCtrlActions> implements IDialogCtrlActions {
	private final HashMap<String, Dialog> mDialogs = new HashMap<String, Dialog>();

	@Override
	public IDialogCtrlActions getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
		for (Dialog dialog : new ArrayList<Dialog>(mDialogs.values()))
			dismiss(dialog);
	}

	@Override
	public void hide(Dialog dialog) {
		dialog.hide();
	}

	@Override
	public void dismiss(Dialog dialog) {
		mDialogs.values().remove(dialog);
		dialog.dismiss();
	}

	@Override
	public void show(Dialog dialog) {
		dialog.show();
	}

	@Override
	public void show(Dialog dialog, String uiDialogKey) {
		Dialog kept = mDialogs.put(uiDialogKey, dialog);
		if (kept != null && kept != dialog)
			kept.dismiss();
		dialog.show();
	}
}
