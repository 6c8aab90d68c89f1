package com.lanvino.voip.uicontroller.dialog;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the dialog UI controller (it notifies nothing).
 */
public interface IDialogUiCtrlObserver extends IUICtrlObserver {

}
