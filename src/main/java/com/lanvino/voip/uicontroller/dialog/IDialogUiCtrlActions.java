package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the dialog UI controller: dialogs shown, hidden and dismissed through the dialog controller.
 */
public interface IDialogUiCtrlActions extends IUICtrlEvents {
	public enum EDialogUiState implements IUIStateEnum {
	}

	void hide(Dialog dialog);

	void dismiss(Dialog dialog);

	void show(Dialog dialog);

	void show(Dialog dialog, String uiDialogKey);
}
