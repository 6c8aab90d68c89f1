package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the network address book sync UI controller (it notifies nothing).
 */
public interface INabSyncUICtrlObserver extends IUICtrlObserver {

}
