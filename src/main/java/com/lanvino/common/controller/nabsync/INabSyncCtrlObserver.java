package com.lanvino.common.controller.nabsync;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the address book sync: a sync started, and it ended, successfully or for the
 * reason given.
 */
public interface INabSyncCtrlObserver extends IRealCtrlObserver {
	void onSyncStarted();
	void onSyncComplete(boolean success, String reason);
}
