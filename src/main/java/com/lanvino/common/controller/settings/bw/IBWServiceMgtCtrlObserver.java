package com.lanvino.common.controller.settings.bw;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the BroadWorks service management controller: a service's settings were changed,
 * or a reload of all of them ended.
 */
public interface IBWServiceMgtCtrlObserver extends IRealCtrlObserver {
	void onDataChanged();
	void onReloadDataFinished();
}
