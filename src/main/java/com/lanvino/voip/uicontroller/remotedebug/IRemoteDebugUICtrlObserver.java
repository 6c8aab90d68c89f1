package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the remote debug UI controller.
 */
public interface IRemoteDebugUICtrlObserver extends IUICtrlObserver {
	void showHelpDeskDialog(String message);
}
