/*
 * Callbacks of the remote debug controller: status changes, application exit, and settings written
 * to the log.
 */
package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IRemoteDebugCtrlObserver extends IRealCtrlObserver {
	void onStatusChanged(RemoteDebugStatusMessage msg);
	void onAppExit();
	void onLogSettingsToLog();
}
