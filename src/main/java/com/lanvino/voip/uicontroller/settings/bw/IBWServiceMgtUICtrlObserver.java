package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the BroadWorks service management UI controller.
 */
public interface IBWServiceMgtUICtrlObserver extends IUICtrlObserver {
	void onDataChanged();
	void onReloadDataFinished();
}
