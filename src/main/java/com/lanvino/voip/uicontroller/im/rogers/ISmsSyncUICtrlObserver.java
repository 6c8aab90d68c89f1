package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the SMS sync UI controller: a sync run started, ended or paused.
 */
public interface ISmsSyncUICtrlObserver extends IUICtrlObserver {
	void onSmsSyncStarted();

	void onSmsSyncSucceeded();

	void onSmsSyncFailed();

	void onSmsSyncPaused();
}
