package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the network address book sync UI controller: a sync run started and ended.
 */
public interface INabSyncUICtrlObserver extends IUICtrlObserver {
	void onSyncStarted();

	void onSyncComplete(boolean success, String reason);

}
