package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the BroadWorks contact UI controller (it notifies nothing).
 */
public interface IBWContactUICtrlObserver extends IUICtrlObserver {

}
