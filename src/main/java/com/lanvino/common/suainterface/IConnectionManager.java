package com.lanvino.common.suainterface;

import com.lanvino.common.controller.network.INetworkCtrlObserver;

/**
 * Tracks the data connection for the media of calls.
 */
public interface IConnectionManager {
	void start();
	void stop();
	void resetConType();
	void addListener(IConnectionManagerListener listener);
	void removeListener(IConnectionManagerListener listener);
	INetworkCtrlObserver.EConnType getOtherConType();
}
