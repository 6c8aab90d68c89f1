package com.lanvino.common.controller.push;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the push controller: told when the push accounts are registered at the push server
 * before the application shuts down.
 */
public interface IPushCtrlObserver extends IRealCtrlObserver {
	void onPushInitiatedShutdown();
}
