/*
 * A UI-layer adapter that passes each dialog show, hide and dismiss request straight to the dialog
 * controller taken from the real controller at construction, and hands out itself as its own
 * action interface. It registers as no observer, so both shutdown hooks have nothing to undo.
 */
package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class DialogUiCtrl extends SpecUICtrl<IDialogUiCtrlObserver, IDialogUiCtrlActions, IDialogUiCtrlActions.EDialogUiState> 
							implements IUIBaseType.DialogInterface, IDialogUiCtrlActions
{
	/**
	 * Fetched once in the constructor and never replaced, so every dialog call goes to the same
	 * controller.
	 */
	private IDialogCtrlActions mDialogCtrl;
	
	public DialogUiCtrl(final UIController aUICtrl, IRealCtrlBase<IControllerObserver, IController> aController){
		super();
		mDialogCtrl = aController.getEvents().getDialogCtrl().getEvents();
	}
	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl) {
		// do nothing
	}

	/**
	 * Callers reach the dialog actions through this object itself, since it implements them.
	 */
	@Override
	public IDialogUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// do nothing
	}

	@Override
	public void hide(Dialog dialog) {
		mDialogCtrl.hide(dialog);
	}

	@Override
	public void dismiss(Dialog dialog) {
		mDialogCtrl.dismiss(dialog);
	}

	@Override
	public void show(Dialog dialog) {
		mDialogCtrl.show(dialog);
	}

	@Override
	public void show(Dialog dialog, String uiDialogKey) {
		mDialogCtrl.show(dialog, uiDialogKey);
	}

}
