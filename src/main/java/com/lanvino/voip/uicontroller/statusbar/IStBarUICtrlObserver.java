package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the status bar UI controller: status messages to show.
 */
public interface IStBarUICtrlObserver extends IUICtrlObserver {
	void onNewStatusMessage(StatusMessage message);
}
