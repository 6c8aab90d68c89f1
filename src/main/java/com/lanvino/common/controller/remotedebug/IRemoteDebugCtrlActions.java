package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.util.ISendLogObserver;

/**
 * The remote debug session: started and ended by the user, driven by the help desk's commands. It
 * hears the results of a log upload the help desk asked for, to answer with them.
 */
public interface IRemoteDebugCtrlActions extends ISendLogObserver {
	void start();
	void disconnect();
	RemoteDebugConnectionStatus getStatus();
	void sendResponse(String response) throws RemoteDebugException;
	void sendPing() throws RemoteDebugException;
	String getLocationString();
	/** Ends the session after delay seconds. */
	void startConnectionTimer(int delay);
	void statusChanged(RemoteDebugStatusMessage status);
	void appExit();
	void logSettingsToLog();
}
