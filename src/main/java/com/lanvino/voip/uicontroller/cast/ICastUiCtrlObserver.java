package com.lanvino.voip.uicontroller.cast;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the cast UI controller (it notifies nothing).
 */
public interface ICastUiCtrlObserver extends IUICtrlObserver {

}
