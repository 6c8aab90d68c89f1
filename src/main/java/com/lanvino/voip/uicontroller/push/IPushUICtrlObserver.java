package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the push UI controller (it notifies nothing).
 */
public interface IPushUICtrlObserver extends IUICtrlObserver {

}
